package com.renririx.DOM.driver;

/**
 * Score interval whose two ends are each marked open or closed by a flag.
 */
public class Range {

   private Boolean isFromClosedInterval;
   private Double fromScore;
   private Double toScore;
   private Boolean isToClosedInterval;

   /**
    * Stores the values as given. Null flags or bounds are kept, and fromScore is not checked
    * against toScore. InfluencerCriteria turns null flags into true before building a Range.
    */
   public Range(Boolean isFromClosedInterval, Double fromScore, Double toScore, Boolean isToClosedInterval) {
      this.isFromClosedInterval = isFromClosedInterval;
      this.fromScore = fromScore;
      this.toScore = toScore;
      this.isToClosedInterval = isToClosedInterval;
   }

   /**
    * @return the isFromClosedInterval
    */
   public Boolean getIsFromClosedInterval() {
      return isFromClosedInterval;
   }

   /**
    * @param isFromClosedInterval the isFromClosedInterval to set
    */
   public void setIsFromClosedInterval(Boolean isFromClosedInterval) {
      this.isFromClosedInterval = isFromClosedInterval;
   }

   /**
    * @return the fromScore
    */
   public Double getFromScore() {
      return fromScore;
   }

   /**
    * @param fromScore the fromScore to set
    */
   public void setFromScore(Double fromScore) {
      this.fromScore = fromScore;
   }

   /**
    * @return the toScore
    */
   public Double getToScore() {
      return toScore;
   }

   /**
    * @param toScore the toScore to set
    */
   public void setToScore(Double toScore) {
      this.toScore = toScore;
   }

   /**
    * @return the isToClosedInterval
    */
   public Boolean getIsToClosedInterval() {
      return isToClosedInterval;
   }

   /**
    * @param isToClosedInterval the isToClosedInterval to set
    */
   public void setIsToClosedInterval(Boolean isToClosedInterval) {
      this.isToClosedInterval = isToClosedInterval;
   }

}
