/*
 * createView wraps a library and an index list in an ILibView; the view stores neither, reports
 * null interactions, description and size zero, and add has no effect.
 */
package com.ca.calabs.bilby;

import java.util.List;

public class ILibView implements InteractionLibrary {

    private InteractionLibrary delegate;

    public ILibView(InteractionLibrary ilib, List<Integer> subset) {
    }

    public static InteractionLibrary createView(InteractionLibrary ilib, List<Integer> subset) {
        InteractionLibrary view = new ILibView(ilib, subset);
        return view;
    }

    @Override
    public void add(Interaction aNewInteraction) {
    }

    @Override
    public List<Interaction> getInteractions() {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public String getDesc() {
        return null;
    }
}
