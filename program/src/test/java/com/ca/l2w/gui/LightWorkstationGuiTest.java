package com.ca.l2w.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The light workstation's navigation history and side tabs. Deleting assets (a bundle, a
 * recording) from the history leaves the user on the page they are on; a run display keeps taking new
 * step tabs past its limit while the user looks at its first step (the trimmed row is the selected one).
 */
class LightWorkstationGuiTest {

    private final List<String> shown = new ArrayList<>();

    private NavigationManager.Navigator page(String id) {
        return new NavigationManager.Navigator() {
            public String go() {
                shown.add(id);
                return id;
            }

            public String getId() {
                return id;
            }
        };
    }

    @Test
    void deletingAnotherEntryKeepsTheCurrentPage() {
        NavigationManager nav = new NavigationManager();
        nav.go(page("a"));
        nav.go(page("b"));
        nav.go(page("c"));
        shown.clear();

        nav.delete(Arrays.asList("a"));

        assertEquals(Arrays.asList("c"), shown);
        nav.back();
        assertEquals("b", shown.get(shown.size() - 1));
    }

    @Test
    void currentPageSurvivesWhenDeletingMergesItWithAnEarlierVisit() {
        NavigationManager nav = new NavigationManager();
        nav.go(page("a"));
        nav.go(page("b"));
        nav.go(page("a"));
        nav.go(page("d"));
        nav.back();
        shown.clear();

        nav.delete(Arrays.asList("b"));

        assertEquals(Arrays.asList("a"), shown);
        assertFalse(nav.getBackAction().isEnabled());
        assertTrue(nav.getForwardAction().isEnabled());
        nav.forward();
        assertEquals("d", shown.get(shown.size() - 1));
    }

    private static AbstractSideTabContainer.SideTab tab(String name) {
        return new AbstractSideTabContainer.SideTab() {
            public String getName() {
                return name;
            }

            public Icon getIcon() {
                return null;
            }

            public Component getComponent() {
                return new JLabel(name);
            }
        };
    }

    @Test
    void trimmingTheSelectedFirstRowKeepsAddingTabs() {
        AbstractSideTabContainer<AbstractSideTabContainer.SideTab> steps =
                new AbstractSideTabContainer<AbstractSideTabContainer.SideTab>() {
                };
        steps.getComponent();
        for (int i = 0; i < 150; i++) {
            steps.addSideTab(tab("step " + i));
        }
        assertEquals(100, steps.getSideTabs().size());
        assertEquals("step 149", steps.getSideTabs().get(99).getName());
    }
}
