/*
 * Holds one vertex: an id and source, keyed counts for parents, likeDataUsers, fanpages, actions,
 * reactions, sentiment and category, several maps of counters and scores, a word list and two
 * scores. Each count family has a setter taking a ready ThingCounter list and a FromMap variant
 * that builds a new list from a Map of String to Long. The maps, words and scores are stored
 * exactly as given. Getters return the stored objects themselves, so callers that edit them change
 * this node.
 */
package com.renririx.DOM.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Node {

   /**
    * setId names its parameter user but simply stores it in this field.
    */
   private String id;

   private String source;

   /**
    * Each list stays null until set, so readers of a family that was never set get null rather
    * than an empty list.
    */
   private List<ThingCounter> parents;
   private List<ThingCounter> likeDataUsers;
   private List<ThingCounter> fanpages;
   private List<ThingCounter> actions;
   private List<ThingCounter> reactions;
   private List<ThingCounter> sentiment_count;
   private List<ThingCounter> category_count;
   /**
    * Each of these maps pairs a String key with a list of counters. Unlike the flat families, they
    * have no FromMap helper, so callers must build the inner lists themselves.
    */
   private Map<String, List<ThingCounter>> parentsWithSentimentCount;
   private Map<String, List<ThingCounter>> parentsWithCategoryCount;
   private Map<String, List<ThingCounter>> parentsWithActionCount;
   /**
    * Holds one Double per String key and is stored by reference, like the maps above.
    */
   private Map<String, Double> parentsWithScore;
   private List<String> words;
   private Double node_score;
   private Double norm_node_score;

   public String getId() {
      return id;
   }

   public void setId(String user) {
      this.id = user;
   }

   public String getSource() {
      return source;
   }

   public void setSource(String source) {
      this.source = source;
   }

   public List<ThingCounter> getParents() {
      return parents;
   }

   public void setParents(List<ThingCounter> parents) {
      this.parents = parents;
   }

   /**
    * Creates a new list with one ThingCounter per entry, in the map's iteration order, and
    * replaces the old list rather than merging with it. For example, {p1=2, p2=5} gives two
    * counters. An empty map gives an empty list, and a null map throws NullPointerException.
    */
   public void setParentsFromMap(Map<String, Long> parents) {
      List<ThingCounter> p = new ArrayList<>();

      for (Map.Entry<String, Long> entry : parents.entrySet()) {
         p.add(new ThingCounter(entry.getKey(), entry.getValue()));
      }

      this.parents = p;
   }

   public List<ThingCounter> getLikeDataUsers() {
      return likeDataUsers;
   }

   public void setLikeDataUsers(List<ThingCounter> likeDataUsers) {
      this.likeDataUsers = likeDataUsers;
   }

   /**
    * Uses the same conversion as setParentsFromMap. With a HashMap the resulting order is not
    * predictable, so code that needs a fixed order must sort the list or pass an ordered map.
    */
   public void setLikeDataUsersFromMap(Map<String, Long> likeDataUsers) {
      List<ThingCounter> ldu = new ArrayList<>();

      for (Map.Entry<String, Long> entry : likeDataUsers.entrySet()) {
         ldu.add(new ThingCounter(entry.getKey(), entry.getValue()));
      }

      this.likeDataUsers = ldu;
   }

   public List<ThingCounter> getFanpages() {
      return fanpages;
   }

   public void setFanpages(List<ThingCounter> fanpages) {
      this.fanpages = fanpages;
   }

   public void setFanpagesFromMap(Map<String, Long> fanpages) {
      List<ThingCounter> fp = new ArrayList<>();

      for (Map.Entry<String, Long> entry : fanpages.entrySet()) {
         fp.add(new ThingCounter(entry.getKey(), entry.getValue()));
      }

      this.fanpages = fp;
   }

   public List<ThingCounter> getActions() {
      return actions;
   }

   public void setActions(List<ThingCounter> actions) {
      this.actions = actions;
   }

   public void setActionsFromMap(Map<String, Long> actions) {
      List<ThingCounter> act = new ArrayList<>();

      for (Map.Entry<String, Long> entry : actions.entrySet()) {
         act.add(new ThingCounter(entry.getKey(), entry.getValue()));
      }

      this.actions = act;
   }

   public List<ThingCounter> getReactions() {
      return reactions;
   }

   public void setReactions(List<ThingCounter> reactions) {
      this.reactions = reactions;
   }

   public void setReactionsFromMap(Map<String, Long> reactions) {
      List<ThingCounter> react = new ArrayList<>();

      for (Map.Entry<String, Long> entry : reactions.entrySet()) {
         react.add(new ThingCounter(entry.getKey(), entry.getValue()));
      }

      this.reactions = react;
   }

   public List<ThingCounter> getSentiment_count() {
      return sentiment_count;
   }

   public void setSentiment_count(List<ThingCounter> sentiment_count) {
      this.sentiment_count = sentiment_count;
   }

   public void setSentiment_countFromMap(Map<String, Long> sentiment_count) {
      List<ThingCounter> sc = new ArrayList<>();

      for (Map.Entry<String, Long> entry : sentiment_count.entrySet()) {
         sc.add(new ThingCounter(entry.getKey(), entry.getValue()));
      }

      this.sentiment_count = sc;
   }

   public List<ThingCounter> getCategory_count() {
      return category_count;
   }

   public void setCategory_count(List<ThingCounter> category_count) {
      this.category_count = category_count;
   }

   /**
    * Last of the conversion setters. Like the others, it keeps no link to the passed map, so later
    * edits to that map leave this list unchanged.
    */
   public void setCategory_countFromMap(Map<String, Long> category_count) {
      List<ThingCounter> cc = new ArrayList<>();

      for (Map.Entry<String, Long> entry : category_count.entrySet()) {
         cc.add(new ThingCounter(entry.getKey(), entry.getValue()));
      }

      this.category_count = cc;
   }

   public Map<String, List<ThingCounter>> getParentsWithSentimentCount() {
      return parentsWithSentimentCount;
   }

   public void setParentsWithSentimentCount(Map<String, List<ThingCounter>> parentsWithSentimentCount) {
      this.parentsWithSentimentCount = parentsWithSentimentCount;
   }

   public Map<String, List<ThingCounter>> getParentsWithCategoryCount() {
      return parentsWithCategoryCount;
   }

   public void setParentsWithCategoryCount(Map<String, List<ThingCounter>> parentsWithCategoryCount) {
      this.parentsWithCategoryCount = parentsWithCategoryCount;
   }

   public Map<String, List<ThingCounter>> getParentsWithActionCount() {
      return parentsWithActionCount;
   }

   public void setParentsWithActionCount(Map<String, List<ThingCounter>> parentsWithActionCount) {
      this.parentsWithActionCount = parentsWithActionCount;
   }

   public Map<String, Double> getParentsWithScore() {
      return parentsWithScore;
   }

   public void setParentsWithScore(Map<String, Double> parentsWithScore) {
      this.parentsWithScore = parentsWithScore;
   }

   public List<String> getWords() {
      return words;
   }

   public void setWords(List<String> words) {
      this.words = words;
   }

   public Double getNode_score() {
      return node_score;
   }

   /**
    * Both scores are plain stored values. Nothing here computes, bounds or relates node_score and
    * norm_node_score, so either may be null.
    */
   public void setNode_score(Double node_score) {
      this.node_score = node_score;
   }

   public Double getNorm_node_score() {
      return norm_node_score;
   }

   public void setNorm_node_score(Double norm_node_score) {
      this.norm_node_score = norm_node_score;
   }
}
