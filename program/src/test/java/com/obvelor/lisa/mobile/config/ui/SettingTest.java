package com.obvelor.lisa.mobile.config.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A password setting is stored as its characters.
 */
class SettingTest {

    @Test
    void secureSettingStoresPasswordCharacters() {
        final List<Setting<?>> settings = new ArrayList<Setting<?>>();
        ISettingOwner owner = new ISettingOwner() {
            @Override
            public List<Setting<?>> getSettings() {
                return settings;
            }
            @Override
            public Properties getDefaultProperties() {
                return new Properties();
            }
            @Override
            public void actionPerformed(Setting<?> setting, ActionEvent e) {
            }
        };
        SecureSetting password = new SecureSetting(owner, "lisa.mobile.perfecto.password");
        password.setValue("s3cret");
        Properties props = new Properties();

        password.setProperties(props);

        assertEquals("s3cret", props.getProperty("lisa.mobile.perfecto.password"));
    }
}
