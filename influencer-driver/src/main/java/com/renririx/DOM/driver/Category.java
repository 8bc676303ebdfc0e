package com.renririx.DOM.driver;

import java.util.List;

/**
 * Sub-category filter: category values of one level, matched all together (AND) or any one (OR).
 * Level 0 is the main category field.
 */
public class Category {

   private List<String> categories;
   private Integer level;
   private Boolean isAndCategories;

   public Category(List<String> categories, Integer level, Boolean isAndCategories) {
      this.categories = categories;
      this.level = level;
      this.isAndCategories = isAndCategories;
   }

   /**
    * @return the categories
    */
   public List<String> getCategories() {
      return categories;
   }

   /**
    * @return the level
    */
   public Integer getLevel() {
      return level;
   }

   /**
    * @return the isAndCategories
    */
   public Boolean getIsAndCategories() {
      return isAndCategories;
   }

}
