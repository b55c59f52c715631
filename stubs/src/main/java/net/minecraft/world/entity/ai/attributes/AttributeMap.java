// Stand-in for Minecraft's AttributeMap: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.collect.Multimap;

/**
 * Holds instances directly, with add as host-side setup; vanilla builds them on demand from an
 * AttributeSupplier and keeps a dirty set for syncing, which this stub lacks.
 */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();

    /** Host side (vanilla's AttributeSupplier): gives the entity the attribute with this base value. */
    public AttributeMap add(Attribute attribute, double baseValue) {
        attributes.put(attribute, new AttributeInstance(attribute, baseValue));
        return this;
    }

    public AttributeMap add(Attribute attribute) { return add(attribute, attribute.getDefaultValue()); }

    @Nullable
    public AttributeInstance getInstance(Attribute attribute) { return attributes.get(attribute); }

    public boolean hasAttribute(Attribute attribute) { return attributes.containsKey(attribute); }

    public double getValue(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getValue();
    }

    public void addTransientAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.get(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.getId());
                instance.addTransientModifier(modifier);
            }
        });
    }

    public void removeAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.get(attribute);
            if (instance != null) instance.removeModifier(modifier.getId());
        });
    }
}
