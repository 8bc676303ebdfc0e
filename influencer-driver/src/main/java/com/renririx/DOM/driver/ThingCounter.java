package com.renririx.DOM.driver;

/**
 * A key and its count, e.g. an action name and how many posts have it.
 */
public class ThingCounter {

   private String key;
   private Long value;

   public ThingCounter(String key, Long value) {
      this.key = key;
      this.value = value;
   }

   /**
    * @return the key
    */
   public String getKey() {
      return key;
   }

   /**
    * @return the value
    */
   public Long getValue() {
      return value;
   }

}
