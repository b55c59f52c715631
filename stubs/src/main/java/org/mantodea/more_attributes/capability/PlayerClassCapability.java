// Stand-in for More Attributes' player-class data: levels start at each attribute's base level.
package org.mantodea.more_attributes.capability;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mantodea.more_attributes.datas.AttributeData;
import org.mantodea.more_attributes.datas.AttributeLoader;

public class PlayerClassCapability implements IPlayerClassCapability {
    private final Map<String, Integer> levels = new LinkedHashMap<>();

    public PlayerClassCapability() {
        for (AttributeData data : AttributeLoader.Attributes) {
            levels.put(data.name, data.baseLevel);
        }
    }

    @Override
    public synchronized Map<String, Integer> getAttributes() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    @Override
    public synchronized int getLevel(String attribute) {
        return levels.getOrDefault(attribute, 0);
    }

    @Override
    public synchronized void setLevel(String attribute, int level) {
        levels.put(attribute, level);
    }
}
