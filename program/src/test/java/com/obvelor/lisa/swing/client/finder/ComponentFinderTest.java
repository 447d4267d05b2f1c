package com.obvelor.lisa.swing.client.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.swing.common.exceptions.ComponentNotFoundException;
import com.obvelor.lisa.swing.common.finder.FullSearchMatcherListFactory;
import com.obvelor.lisa.swing.common.finder.Matcher;
import com.obvelor.lisa.swing.common.id.AbstractButtonId;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.id.ComponentIdFactory;

/**
 * The rules by which the Swing test agent finds a recorded component again, and an unknown
 * component failing as the finder defines.
 */
class ComponentFinderTest {

    private static List<Object> matches(Matcher m, JPanel p) {
        return Arrays.stream(p.getComponents()).filter(m::matches).collect(Collectors.toList());
    }

    @Test
    void aRecordedButtonIsFoundByItsIdAfterItsTextChangedUnlessStrict() {
        JPanel panel = new JPanel();
        JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
        ok.setName("ok");
        panel.add(ok);
        panel.add(cancel);
        ComponentId id = ComponentIdFactory.createComponentId(ok);
        assertTrue(id instanceof AbstractButtonId);
        assertEquals(JButton.class.getName(), id.getClassName());
        assertEquals(JPanel.class.getName(), id.getParentId().getClassName());

        List<?> rules = new FullSearchMatcherListFactory().createMatcherList(id);
        assertEquals(List.of(ok), matches((Matcher) rules.get(0), panel));
        ok.setText("Okay");
        assertTrue(matches((Matcher) rules.get(0), panel).isEmpty());
        assertEquals(List.of(ok), matches((Matcher) rules.get(3), panel));
        id.setUseStrictMatching(true);
        assertEquals(1, new FullSearchMatcherListFactory().createMatcherList(id).size());
    }

    @Test
    void aComponentInNoMonitoredWindowIsNotFound() {
        JPanel panel = new JPanel();
        panel.add(new JButton("OK"));
        ComponentId id = ComponentIdFactory.createComponentId(panel.getComponent(0));
        assertThrows(ComponentNotFoundException.class, () -> ComponentFinder.getInstance().findComponent(id));
    }
}
