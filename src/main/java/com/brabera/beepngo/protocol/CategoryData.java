/*
 * Read-only category record with a numeric id, names, image, favorite flags and a parent id that
 * can link it to another category.
 */
package com.brabera.beepngo.protocol;

public class CategoryData {
    @KeepGson private Integer id;
    @KeepGson private String name;
    @KeepGson private String imageUrl;
    @KeepGson private Boolean allowFavorite;
    @KeepGson private Boolean isFavorite;
    /**
     * Integer, so a category without a parent can hold null.
     */
    @KeepGson private Integer parentId;
    @KeepGson private String defaultName;
    
    @Override
    public String toString() {
        // Shows id and name only.
        return "CategoryData(id=" + getId() + ", name=" + getName() + ")";
    }
    
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Boolean getAllowFavorite() {
        return allowFavorite;
    }

    public Boolean getIsFavorite() {
        return isFavorite;
    }

    public Integer getParentId() {
        return parentId;
    }

    /**
     * Kept apart from getName; the two may differ.
     */
    public String getDefaultName() {
        return defaultName;
    }
}
