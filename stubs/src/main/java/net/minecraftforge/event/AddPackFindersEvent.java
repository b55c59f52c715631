// Stand-in for Forge's AddPackFindersEvent: posted on the mod bus once per pack type; mods add pack sources.
package net.minecraftforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.eventbus.api.Event;

public class AddPackFindersEvent extends Event {
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(Consumer<RepositorySource> sources) {
        this.sources = sources;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.accept(source);
    }
}
