/*
 * Collects the filters for an influencer query: keyword and excluded-keyword phrases, score
 * ranges, categories, sources, a user name, a time window, origin/parent/child flags and several
 * id lists. Most setters return a Boolean that says whether they stored the value. setCategories,
 * setSubCategories, setSources, setSource and setSinceDate refuse a null argument and return
 * false, and setUntilDate returns false whenever no since date is stored yet. Category, source and
 * user-name text is lowercased on the way in. The id-list setters copy into new lists. The
 * setQuery* methods forward to the plain setters, and setQueryTime needs a non-null since date for
 * the until date to be stored.
 */
package com.renririx.DOM.driver;

import java.util.ArrayList;
import java.util.List;

public class InfluencerCriteria {

   private String keywordPhrase;
   private String excludeKeywordPhrase;
   private List<Range> scoreRanges;
   private List<String> categories;
   private Boolean isAndCategories;
   private List<Category> subCategories;
   private List<String> sources;
   private String userName;
   private Long sinceDate;
   private Long untilDate;
   private Boolean isOrigin;
   private Boolean isParent;
   private Boolean isChild;
   private List<String> userIds;
   private List<String> postIds;
   private List<String> originPostIds;
   private List<String> parentPostIds;

   /**
    * Routes through setSource, so the single source is lowercased and wrapped in a new one-element
    * list. A null source leaves sources null, and a later getSource call then throws
    * NullPointerException.
    */
   public InfluencerCriteria(String source) {
      this.setSource(source);
   }

   /**
    * Keeps the caller's list as it is, neither copied nor lowercased, unlike setSources. With a
    * null list getSource throws, and with an empty list it returns null.
    */
   public InfluencerCriteria(List<String> sources) {
      this.sources = sources;
      
   }

   /**
    * @return the keywordPhrase
    */
   public String getKeywordPhrase() {
      return keywordPhrase;
   }

   /**
    * @param keywordPhrase the keywordPhrase to set
    */
   public Boolean setKeywordPhrase(String keywordPhrase) {
      // Both branches store the argument and return true, so null is accepted and clears the
      // phrase.
      Boolean result = false;

      if (keywordPhrase == null) {
         this.keywordPhrase = keywordPhrase;
         result = true;
      } else {
         this.keywordPhrase = keywordPhrase;
         result = true;
      }

      return result;
   }

   /**
    * @return the excludeKeywordPhrase
    */
   public String getExcludeKeywordPhrase() {
      return excludeKeywordPhrase;
   }

   /**
    * @param excludeKeywordPhrase the excludeKeywordPhrase to set
    */
   public Boolean setExcludeKeywordPhrase(String excludeKeywordPhrase) {
      Boolean result = false;

      if (excludeKeywordPhrase == null) {
         this.excludeKeywordPhrase = excludeKeywordPhrase;
         result = true;
      } else {
         this.excludeKeywordPhrase = excludeKeywordPhrase;
         result = true;
      }

      return result;
   }

   /**
    * @return the scoreRanges
    */
   public List<Range> getScoreRanges() {
      return scoreRanges;
   }

   /**
    * Adds a score range; null interval flags default to closed.
    */
   public Boolean addQueryScoreRange(Boolean isFromClosedInterval, Double fromScore, Double toScore, Boolean isToClosedInterval) {
      // Null interval flags become true, meaning closed, while fromScore and toScore pass through
      // unchanged, even when null. The list is created on first use and each call appends to it.
      // For example, addQueryScoreRange(null, 0.5, 1.0, false) followed by
      // addQueryScoreRange(true, 2.0, 3.0, null) leaves two ranges, [0.5, 1.0) and [2.0, 3.0].
      Boolean result = false;

      if (isFromClosedInterval == null) {
         isFromClosedInterval = true;
      }
      if (isToClosedInterval == null) {
         isToClosedInterval = true;
      }

      if (this.scoreRanges == null) {
         this.scoreRanges = new ArrayList<>();
      }

      this.scoreRanges.add(new Range(isFromClosedInterval, fromScore, toScore, isToClosedInterval));
      result = true;
      return result;
   }

   /**
    * Replaces the score ranges with a single range; null interval flags default to closed.
    */
   public Boolean setQueryScoreRange(Boolean isFromClosedInterval, Double fromScore, Double toScore, Boolean isToClosedInterval) {
      Boolean result = false;

      if (isFromClosedInterval == null) {
         isFromClosedInterval = true;
      }
      if (isToClosedInterval == null) {
         isToClosedInterval = true;
      }

      // A fresh list replaces any earlier ranges, including ones appended by addQueryScoreRange,
      // so exactly one range remains after this call.
      this.scoreRanges = new ArrayList<>();
      this.scoreRanges.add(new Range(isFromClosedInterval, fromScore, toScore, isToClosedInterval));
      result = true;
      return result;
   }

   /**
    * @return the categories
    */
   public List<String> getCategories() {
      return categories;
   }

   /**
    * @param categories the categories to set
    */
   public Boolean setCategories(List<String> categories) {
      Boolean result = false;

      // A null list is refused: the stored categories stay as they were and false is returned.
      // Otherwise each entry is lowercased into a new list, so [Sports, NEWS] is stored as
      // [sports, news]. A null entry throws NullPointerException and leaves the old list in place.
      if (categories == null) {

      } else {
         List<String> l_categories = new ArrayList<>();
         for (String category : categories) {
            l_categories.add(category.toLowerCase());
         }
         this.categories = l_categories;
         result = true;
      }

      return result;
   }

   /**
    * @param categories the categories to set
    */
   public Boolean setQueryCategories(List<String> categories) {
      return this.setCategories(categories);
   }
   
   /**
    * @return the isAndCategories
    */
   public Boolean getIsAndCategories() {
      return isAndCategories;
   }

   /**
    * @param isAndCategories the isAndCategories to set
    */
   public void setIsAndCategories(Boolean isAndCategories) {
      // Stored as given, null included. Unlike most setters here, it returns nothing.
      this.isAndCategories = isAndCategories;
   }

   /**
    * @return the subCategories
    */
   public List<Category> getSubCategories() {
      return subCategories;
   }

   /**
    * @param subCategories the subCategories to set
    */
   public Boolean setSubCategories(List<Category> subCategories) {
      Boolean result = false;

      // Null leaves the current subcategories untouched and returns false. A non-null list is kept
      // by reference, not copied.
      if (subCategories == null) {

      } else {
         this.subCategories = subCategories;
         result = true;
      }

      return result;
   }

   /**
    * @return the sources
    */
   public List<String> getSources() {
      return sources;
   }

   /**
    * @param sources the sources to set
    */
   public Boolean setSources(List<String> sources) {
      Boolean result = false;

      // Null is refused with false and no change. Otherwise each source is lowercased into a new
      // list. setSource and the one-source constructor also reach this path.
      if (sources == null) {

      } else {
         List<String> l_sources = new ArrayList<>();
         for (String source : sources) {
            l_sources.add(source.toLowerCase());
         }
         this.sources = l_sources;
         result = true;
      }

      return result;
   }

   public String getSource() {
      String source = null;

      // Returns the first stored source, or null when the list is empty. The sources list must not
      // be null. That holds after a non-null setSource or setSources call, but not after the list
      // constructor received null.
      if (this.sources.size() > 0) {
         source = this.sources.get(0);
      }

      return source;
   }

   /**
    * @param source the sources to set
    */
   public Boolean setSource(String source) {
      Boolean result = false;

      if (source == null) {

      } else {
         // Wraps the single source in a one-element list and hands it to setSources, which does
         // the lowercasing and supplies the return value.
         List<String> l_sources = new ArrayList<>();
         l_sources.add(source);
         result = this.setSources(l_sources);
      }

      return result;
   }

   /**
    * @param source the sources to set
    */
   public Boolean setQuerySource(String source) {
      return this.setSource(source);
   }

   /**
    * @return the userName
    */
   public String getUserName() {
      return userName;
   }

   /**
    * @param userName the userName to set
    */
   public Boolean setUserName(String userName) {
      Boolean result = false;

      // Null is stored and returns true, which clears the name. Otherwise the name is lowercased,
      // so JohnDoe becomes johndoe.
      if (userName == null) {
         this.userName = userName;
         result = true;
      } else {
         this.userName = userName.toLowerCase();
         result = true;
      }

      return result;
   }

   /**
    * @return the sinceDate
    */
   public Long getSinceDate() {
      return sinceDate;
   }

   /**
    * @param sinceDate the sinceDate to set
    */
   public Boolean setSinceDate(Long sinceDate) {
      Boolean result = false;

      // Null is refused: any earlier since date stays and false is returned.
      if (sinceDate == null) {

      } else {
         this.sinceDate = sinceDate;
         result = true;
      }

      return result;
   }

   /**
    * @return the untilDate
    */
   public Long getUntilDate() {
      return untilDate;
   }

   /**
    * @param untilDate the untilDate to set
    */
   public Boolean setUntilDate(Long untilDate) {
      Boolean result = false;

      // The check is on the stored since date, not on the argument. With no since date stored, the
      // call changes nothing and returns false. With one stored, any until value, null included,
      // is saved and true is returned.
      if (this.sinceDate == null) {

      } else {
         this.untilDate = untilDate;
         result = true;
      }

      return result;
   }

   /**
    * @param sinceDate the date to set
    * @param untilDate the date to set
    */
   public Boolean setQueryTime(Long sinceDate, Long untilDate) {
      // The && short-circuits, so setQueryTime(null, 200L) returns false and leaves untilDate
      // unchanged even when an earlier since date exists. setQueryTime(100L, 200L) stores both and
      // returns true.
      return this.setSinceDate(sinceDate) && this.setUntilDate(untilDate);
   }

   /**
    * @return the isOrigin
    */
   public Boolean getIsOrigin() {
      return isOrigin;
   }

   /**
    * @param isOrigin the isOrigin to set
    */
   public Boolean setIsOrigin(Boolean isOrigin) {
      // Every argument is stored and true is returned, so null clears the flag. setIsParent and
      // setIsChild follow the same pattern.
      Boolean result = false;

      if (isOrigin == null) {
         this.isOrigin = isOrigin;
         result = true;
      } else {
         this.isOrigin = isOrigin;
         result = true;
      }

      return result;
   }

   /**
    * @return the isParent
    */
   public Boolean getIsParent() {
      return isParent;
   }

   /**
    * @param isParent the isParent to set
    */
   public Boolean setIsParent(Boolean isParent) {
      Boolean result = false;

      if (isParent == null) {
         this.isParent = isParent;
         result = true;
      } else {
         this.isParent = isParent;
         result = true;
      }

      return result;
   }

   /**
    * @return the isChild
    */
   public Boolean getIsChild() {
      return isChild;
   }

   /**
    * @param isChild the isChild to set
    */
   public Boolean setIsChild(Boolean isChild) {
      Boolean result = false;

      if (isChild == null) {
         this.isChild = isChild;
         result = true;
      } else {
         this.isChild = isChild;
         result = true;
      }

      return result;
   }

   /**
    * @return the userIds
    */
   public List<String> getUserIds() {
      return userIds;
   }

   /**
    * @param userIds the userIds to set
    */
   public Boolean setUserIds(List<String> userIds) {
      Boolean result = false;

      // Null clears the list and returns true. Otherwise the ids are copied unchanged, not
      // lowercased, into a new list, so later edits to the caller's list do not reach this object.
      // The post-id setters below behave the same way.
      if (userIds == null) {
         this.userIds = userIds;
         result = true;
      } else {
         List<String> l_userIds = new ArrayList<>();
         for (String userId : userIds) {
            l_userIds.add(userId);
         }
         this.userIds = l_userIds;
         result = true;
      }

      return result;
   }

   /**
    * @return the postIds
    */
   public List<String> getPostIds() {
      return postIds;
   }

   /**
    * @param postIds the postIds to set
    */
   public Boolean setPostIds(List<String> postIds) {
      Boolean result = false;

      if (postIds == null) {
         this.postIds = postIds;
         result = true;
      } else {
         List<String> l_postIds = new ArrayList<>();
         for (String postId : postIds) {
            l_postIds.add(postId);
         }
         this.postIds = l_postIds;
         result = true;
      }

      return result;
   }

   /**
    * @return the originPostIds
    */
   public List<String> getOriginPostIds() {
      return originPostIds;
   }

   /**
    * @param originPostIds the originPostIds to set
    */
   public Boolean setOriginPostIds(List<String> originPostIds) {
      Boolean result = false;

      if (originPostIds == null) {
         this.originPostIds = originPostIds;
         result = true;
      } else {
         List<String> l_originPostIds = new ArrayList<>();
         for (String originPostId : originPostIds) {
            l_originPostIds.add(originPostId);
         }
         this.originPostIds = l_originPostIds;
         result = true;
      }

      return result;
   }

   /**
    * @return the parentPostIds
    */
   public List<String> getParentPostIds() {
      return parentPostIds;
   }

   /**
    * @param parentPostIds the parentPostIds to set
    */
   public Boolean setParentPostIds(List<String> parentPostIds) {
      Boolean result = false;

      if (parentPostIds == null) {
         this.parentPostIds = parentPostIds;
         result = true;
      } else {
         List<String> l_parentPostIds = new ArrayList<>();
         for (String parentPostId : parentPostIds) {
            l_parentPostIds.add(parentPostId);
         }
         this.parentPostIds = l_parentPostIds;
         result = true;
      }

      return result;
   }

}
