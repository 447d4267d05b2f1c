package com.obvelor.lisa.mobile.assets.model;

import com.obvelor.lisa.mobile.assets.model.impl.MobileAssetDataFactoryImpl;
import com.obvelor.lisa.mobile.utils.model.Factory;

/**
 * Factory for {@link MobileAssetData}.
 */
public interface MobileAssetDataFactory extends Factory<MobileAssetData> {

    /**
     * Singleton instance
     */
    MobileAssetDataFactory INSTANCE = new MobileAssetDataFactoryImpl();
}
