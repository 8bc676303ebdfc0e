/*
 * Holds one directed link between two identifiers, from and to, tagged with a source, along with
 * keyed counts and two score values. Each count family can be set either as a ready list of
 * ThingCounter items or from a Map of String to Long, which is turned into a fresh list. The
 * getters hand back the stored lists themselves, so callers share them with this edge.
 */
package com.renririx.DOM.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Edge {
   private String from;
   private String to;

   private String source;

   /**
    * Each counter list stays null until one of its two setters runs. The list-taking setters keep
    * the caller's list as it is, so later changes to that list show through here.
    */
   private List<ThingCounter> fanpages;
   private List<ThingCounter> actions;
   private List<ThingCounter> reactions;
   private List<ThingCounter> sentiment_count;
   private List<ThingCounter> category_count;
   /**
    * Both scores are only stored and returned here. Nothing in this class computes, bounds or
    * checks them, so either may be null.
    */
   private Double edge_score;
   private Double norm_edge_score;

   public String getFrom() {
      return from;
   }

   public void setFrom(String from) {
      this.from = from;
   }

   public String getTo() {
      return to;
   }

   public void setTo(String to) {
      this.to = to;
   }

   public String getSource() {
      return source;
   }

   public void setSource(String source) {
      this.source = source;
   }

   public List<ThingCounter> getFanpages() {
      return fanpages;
   }

   public void setFanpages(List<ThingCounter> fanpages) {
      this.fanpages = fanpages;
   }

   /**
    * Builds a new list with one ThingCounter per map entry, in the map's iteration order, and
    * replaces the field. For example, {a=3, b=1} in a LinkedHashMap yields counters for a with 3
    * and b with 1. An empty map gives an empty list, while a null map throws NullPointerException
    * before the field changes.
    */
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

   /**
    * Uses the same conversion as setFanpagesFromMap. The old actions list is dropped, not merged,
    * so a key present earlier but absent from the new map disappears.
    */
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

   public void setCategory_countFromMap(Map<String, Long> category_count) {
      List<ThingCounter> cc = new ArrayList<>();

      for (Map.Entry<String, Long> entry : category_count.entrySet()) {
         cc.add(new ThingCounter(entry.getKey(), entry.getValue()));
      }

      this.category_count = cc;
   }

   public Double getEdge_score() {
      return edge_score;
   }

   public void setEdge_score(Double edge_score) {
      this.edge_score = edge_score;
   }

   public Double getNorm_edge_score() {
      return norm_edge_score;
   }

   public void setNorm_edge_score(Double norm_edge_score) {
      this.norm_edge_score = norm_edge_score;
   }

}
