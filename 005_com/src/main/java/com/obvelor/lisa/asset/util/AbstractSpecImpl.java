package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.spec.Spec;

/**
 * A plain {@link Spec}: a name, a description and a category.
 */
public class AbstractSpecImpl implements Spec {

    private String name;
    private String description;
    private String category;

    /**
     * Used by reflection and by subclasses that set the texts later.
     */
    protected AbstractSpecImpl() {
    }

    public AbstractSpecImpl(String name, String description, String category) {
        this.name = name;
        this.description = description;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return name;
    }
}
