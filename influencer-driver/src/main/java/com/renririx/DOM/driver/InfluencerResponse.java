/*
 * Carries the result of an influencer query: influencer nodes, the edges between users, a list of
 * parent ids, child nodes, and a map from each String key to a set of strings. The two fuller
 * constructors copy the relationship and children collections into new ArrayLists. Influencers,
 * parents and the map are kept as the caller's objects, and all setters store references directly.
 */
package com.renririx.DOM.driver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfluencerResponse {

   private Collection<Node> influencers;
   private Collection<Edge> relationship;
   private List<String> parents;
   private Collection<Node> children;
   private Map<String, Set<String>> usersWithFanpages;

   /**
    * Leaves every field null, to be filled later through the setters.
    */
   public InfluencerResponse() {
   }

   /**
    * Delegates with influencers set to null, so edges and children are copied and parents are
    * shared, as in the four-argument form.
    */
   public InfluencerResponse(Collection<Edge> relationship, List<String> parents, Collection<Node> children) {
      this(null, relationship, parents, children);

   }

   public InfluencerResponse(Collection<Node> influencers, Collection<Edge> relationship, List<String> parents, Collection<Node> children) {
      this.influencers = influencers;

      // The copy is shallow: the new list holds the same Edge objects, so editing an edge is
      // visible to the caller, but adding or removing edges is not. Null stays null instead of
      // becoming an empty list.
      if (relationship != null) {
         this.relationship = new ArrayList<>(relationship);
      } else {
         this.relationship = relationship;
      }

      this.parents = parents;

      if (children != null) {
         this.children = new ArrayList<>(children);
      } else {
         this.children = children;
      }

   }

   /**
    * Repeats the four-argument constructor's steps instead of delegating, then stores
    * usersWithFanpages by reference.
    */
   public InfluencerResponse(Collection<Node> influencers, Collection<Edge> relationship, List<String> parents, Collection<Node> children, Map<String, Set<String>> usersWithFanpages) {
      this.influencers = influencers;

      if (relationship != null) {
         this.relationship = new ArrayList<>(relationship);
      } else {
         this.relationship = relationship;
      }

      this.parents = parents;

      if (children != null) {
         this.children = new ArrayList<>(children);
      } else {
         this.children = children;
      }

      this.usersWithFanpages = usersWithFanpages;

   }

   /**
    * @return the influencers
    */
   public Collection<Node> getInfluencers() {
      return influencers;
   }

   /**
    * @param influencers the influencers to set
    */
   public void setInfluencers(Collection<Node> influencers) {
      this.influencers = influencers;
   }

   /**
    * @return the relationship
    */
   public Collection<Edge> getRelationship() {
      return relationship;
   }

   /**
    * @param relationship the relationship to set
    */
   public void setRelationship(Collection<Edge> relationship) {
      this.relationship = relationship;
   }

   /**
    * @return the parents
    */
   public List<String> getParents() {
      return parents;
   }

   /**
    * @param parents the parents to set
    */
   public void setParents(List<String> parents) {
      this.parents = parents;
   }

   /**
    * @return the children
    */
   public Collection<Node> getChildren() {
      return children;
   }

   /**
    * @param children the children to set
    */
   public void setChildren(Collection<Node> children) {
      this.children = children;
   }

   /**
    * @return the userWithFanpages
    */
   public Map<String, Set<String>> getUsersWithFanpages() {
      return usersWithFanpages;
   }

   /**
    * @param userWithFanpages the userWithFanpages to set
    */
   public void setUsersWithFanpages(Map<String, Set<String>> userWithFanpages) {
      this.usersWithFanpages = userWithFanpages;
   }

}
