// Host side of the stand-in game (not a stand-in of any real class): the launcher. It loads the mod the way
// Forge does (paths, dist, mod list, @Mod class on its mod bus, @Mod.EventBusSubscriber classes, lifecycle
// and registry events, packs, creative tabs, language), starts the integrated server and client, and plays
// the game's part for the console (`main`) and the tests (login, commands, ticks).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class Game {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandIn");
    /** Where the loader looks for the mod's classes (the mod's own package). */
    private static final String MOD_PACKAGE = "com/yourname/damageoverhaul/";
    private static final String MIXIN_CONFIG = "damageoverhaul.mixins.json";
    private static final String MOD_DESC = Type.getDescriptor(Mod.class);
    private static final String SUBSCRIBER_DESC = Type.getDescriptor(Mod.EventBusSubscriber.class);

    private static boolean started;

    private final Path gameDir;
    /**
     * Forge gives each mod its own mod event bus; every mod constructed here, More Attributes
     * included, shares this one.
     */
    private final IEventBus modBus = new EventBus();
    private final Map<PackType, PackRepository> packs = new EnumMap<>(PackType.class);
    private final Commands commands = new Commands();
    /** The client options' key mappings (filled by RegisterKeyMappingsEvent). */
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private MinecraftServer server;

    private Game(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Boots the game in {@code gameDir} with the mod, Curios and the {@code extraMods} ("botania",
     * "more_attributes"), and starts the integrated server. Once per JVM: the mod keeps static state.
     */
    public static synchronized Game start(Path gameDir, String... extraMods) {
        if (started) throw new IllegalStateException("The stand-in game was already started in this JVM");
        started = true;
        Game game = new Game(gameDir.toAbsolutePath().normalize());
        game.load(extraMods);
        game.startServer();
        return game;
    }

    private void load(String... extraMods) {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        Set<String> mods = new LinkedHashSet<>(List.of("minecraft", "forge", "curios", "damageoverhaul"));
        Collections.addAll(mods, extraMods);
        ModList.of(mods);
        BuiltInRegistries.bootstrap();

        ClassLoader loader = Game.class.getClassLoader();
        Scan scan = scan(loader);
        if (scan.modClasses.isEmpty()) throw new IllegalStateException("No @Mod class found under " + MOD_PACKAGE);

        // Construct the mod (FMLJavaModLoadingContext gives it its mod bus), then its automatic subscribers.
        new FMLJavaModLoadingContext(modBus);
        if (mods.contains("more_attributes")) new org.mantodea.more_attributes.MoreAttributes();
        for (String name : scan.modClasses) {
            LOGGER.info("Constructing mod {}", name);
            construct(loader, name);
        }
        for (String name : scan.subscribers) {
            Class<?> cls = classFor(loader, name);
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            // Forge also skips subscribers whose modid names another mod; this check reads only
            // the dist list and ignores modid.
            if (!List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS;
            LOGGER.debug("Registering {} on the {} bus", name, sub.bus());
            bus.register(cls);
        }

        modBus.post(new RegisterCapabilitiesEvent());
        // Forge posts RegisterEvent for every registry; here only the registries
        // ForgeRegistries.all lists get one.
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterKeyMappingsEvent(keyMappings::add)); // the client's Options are built
        postAndRun(new FMLCommonSetupEvent());
        postAndRun(new FMLClientSetupEvent());
        for (PackType type : PackType.values()) {
            PackRepository repository = new PackRepository();
            repository.addPackFinder(ModResources.finder(loader, type)); // Forge's mod_resources comes first
            modBus.post(new AddPackFindersEvent(type, repository::addPackFinder));
            repository.reload();
            packs.put(type, repository);
        }
        buildCreativeTabs();
        loadLanguage(loader);
    }

    private void postAndRun(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }

    /** Fills every creative tab (ForgeHooks posts BuildCreativeModeTabContentsEvent for each). */
    private static void buildCreativeTabs() {
        CreativeModeTab.ItemDisplayParameters params =
                new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.m_246902_(), true);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(params);
        }
    }

    private static void loadLanguage(ClassLoader loader) {
        Map<String, String> translations = new HashMap<>();
        // The real client merges the lang files of every pack for the selected language; this
        // reads only the mod's en_us.json straight from the class path, whatever packs are
        // selected.
        try (InputStream in = loader.getResourceAsStream("assets/damageoverhaul/lang/en_us.json")) {
            if (in != null) Language.loadFromJson(in, translations::put);
        } catch (IOException e) {
            LOGGER.error("Could not read the mod's language file", e);
        }
        Language.inject(Language.fromMap(translations));
    }

    private void startServer() {
        server = new MinecraftServer(gameDir);
        // The real server posts RegisterCommandsEvent again on every data reload; here it is
        // posted once, at start.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        Minecraft.getInstance().f_91073_ = new ClientLevel(server);
    }

    // ---- host helpers ----

    public MinecraftServer server() {
        return server;
    }

    public Level level() {
        return server.m_129783_();
    }

    public Path gameDir() {
        return gameDir;
    }

    /** The key mappings the client's options hold (the mod's arrive through RegisterKeyMappingsEvent). */
    public List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(keyMappings);
    }

    /** A resource manager over the selected packs of this type (close it after use). */
    public MultiPackResourceManager resources(PackType type) {
        return new MultiPackResourceManager(type, packs.get(type).openAllSelected());
    }

    /**
     * Logs a player in: a ServerPlayer joins the overworld and PlayerLoggedInEvent is posted (the server's
     * placeNewPlayer). The first player is the integrated client's own: the client gets its LocalPlayer,
     * which carries the server player's entity id (as the login packet tells the client).
     */
    public ServerPlayer login(String name) {
        ServerPlayer player = new ServerPlayer(server, level(), name);
        if (server.getPlayers().isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer local = new LocalPlayer(mc.f_91073_, name);
            local.setId(player.getId());
            mc.f_91073_.addFreshEntity(local);
            mc.f_91074_ = local;
        }
        server.placeNewPlayer(player);
        return player;
    }

    /** Runs a command line (leading '/' optional) as a source of this permission level; returns every reply line. */
    public List<String> runCommand(String command, int permissionLevel) {
        CommandSourceStack source = new CommandSourceStack(server, permissionLevel);
        commands.performPrefixedCommand(source, command.strip());
        return source.getMessages();
    }

    /** Runs n game ticks: a server tick, then a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            Minecraft.getInstance().tick();
        }
    }

    // ---- the console ----

    /**
     * Starts the game in args[0] (default run/), logs "Dev" in and runs console commands from standard input
     * until the line {@code stop}, as a server console, or the end of input.
     */
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 0 ? args[0] : "run");
        Game game = start(dir);
        game.login("Dev");
        System.out.println("Stand-in game started in " + game.gameDir() + "; config in "
                + FMLPaths.CONFIGDIR.get().resolve("damageoverhaul") + ". Type commands; stop (or end of input) stops.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            for (String reply : game.runCommand(line, 4)) System.out.println(reply);
            System.out.flush();
        }
    }

    // ---- mod discovery (an ASM scan of the mod's classes, as Forge's scanner does) ----

    private record Scan(List<String> modClasses, List<String> subscribers) {
    }

    private static Scan scan(ClassLoader loader) {
        String mixinPackage = mixinPackage(loader);
        Set<String> names = new TreeSet<>();
        try {
            // Forge's scanner reads every class of the mod file; this looks only under
            // MOD_PACKAGE, so annotated classes elsewhere are never found.
            Enumeration<URL> roots = loader.getResources(MOD_PACKAGE);
            while (roots.hasMoreElements()) listClasses(roots.nextElement(), names);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
        List<String> modClasses = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        for (String name : names) {
            if (mixinPackage != null && name.startsWith(mixinPackage)) continue; // never load mixin classes
            Set<String> annotations = annotationsOf(loader, name);
            if (annotations.contains(MOD_DESC)) modClasses.add(name);
            if (annotations.contains(SUBSCRIBER_DESC)) subscribers.add(name);
        }
        return new Scan(modClasses, subscribers);
    }

    private static String mixinPackage(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream(MIXIN_CONFIG)) {
            if (in == null) return null;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return json.has("package") ? json.get("package").getAsString() + "." : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void listClasses(URL root, Set<String> out) throws IOException, URISyntaxException {
        if ("jar".equals(root.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String entry = e.nextElement().getName();
                    if (entry.startsWith(MOD_PACKAGE) && entry.endsWith(".class")) out.add(toClassName(entry));
                }
            }
        } else if ("file".equals(root.getProtocol())) {
            Path dir = Paths.get(root.toURI());
            Path base = dir;
            for (int i = 0; i < MOD_PACKAGE.split("/").length; i++) base = base.getParent();
            try (Stream<Path> files = Files.walk(dir)) {
                Path b = base;
                files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> out.add(toClassName(b.relativize(p).toString().replace('\\', '/'))));
            }
        }
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static Set<String> annotationsOf(ClassLoader loader, String className) {
        Set<String> found = new LinkedHashSet<>();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) return found;
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    found.add(descriptor);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static Class<?> classFor(ClassLoader loader, String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void construct(ClassLoader loader, String name) {
        try {
            classFor(loader, name).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Forge wraps any failure of a mod constructor in a ModLoadingException; here the
            // mod's own RuntimeException or Error propagates unchanged, and only checked causes
            // are wrapped.
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException("Constructing " + name + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + name, e);
        }
    }
}
