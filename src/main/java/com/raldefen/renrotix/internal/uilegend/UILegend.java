package com.raldefen.renrotix.internal.uilegend;

/**
 * One row of the icons legend: the icon path(s) as given to UIResources.getImage, a category and
 * what the icon means.
 */
public class UILegend {
    private final String icon;
    private final String category;
    private final String description;

    public UILegend(String icon, String category, String description) {
        this.icon = icon;
        this.category = category;
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }
}
