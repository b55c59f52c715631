// Stand-in for Minecraft's AttributeModifier: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID getId() { return id; }
    public Operation getOperation() { return operation; }
    public double getAmount() { return amount; }
    /** getAmount under its SRG name (the mod uses both) */
    public double m_22218_() { return getAmount(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && id.equals(m.id);
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }
}
