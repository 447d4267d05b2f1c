package com.obvelor.lisa.asset;

/**
 * A part of the type model that, once read from XML, may stand for another part (for example a
 * queue asset read as a temporary queue); the registry reading it takes the resolved part.
 *
 * @param <C> the type of the live objects.
 * @param <T> the kind of part resolved to.
 */
public interface ReadXmlResolveTypeModel<C, T extends TypeModel> {

    /**
     * @return the part to use in place of this one (this one if it stands for itself).
     */
    T readXmlResolve(AssetContext context);
}
