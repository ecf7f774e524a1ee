// Stand-in for NeoForge's loader (FML), playing its part only: finds the mod's classes, constructs them, fills the registries, loads configs, runs the game tests.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.StandInGameTestRunner;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class StandInLauncher {
    /** The mod file: the package tree whose classes are scanned for @Mod, @EventBusSubscriber and @GameTestHolder. */
    private static final String MOD_PACKAGE = "dev/verdant/layers";
    /** The game's bootstrap: vanilla registries are filled before any mod loads. */
    private static final List<String> BOOTSTRAP = List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items");
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static final Map<String, List<String>> LOADED_CLASSES = new LinkedHashMap<>();
    private static final List<Class<?>> GAME_TEST_HOLDERS = new ArrayList<>();
    private static Dist dist;

    static {
        // The event bus logs through log4j-api; with no log4j implementation present, its simple logger is chosen here.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // FML provides the mixin service that mixin plugins read class files through.
        System.setProperty("mixin.service", StandInMixinService.class.getName());
    }

    private StandInLauncher() { }

    /** Arguments: optional "--client" (load as the client side), optional game-test name filter. */
    public static void main(String[] args) {
        Dist side = Dist.DEDICATED_SERVER;
        String filter = null;
        for (String arg : args) {
            if (arg.equals("--client")) side = Dist.CLIENT;
            else filter = arg;
        }
        load(side);
        printLoaded(System.out);
        runGameTests(filter, System.out);
    }

    /** Loads the mod as the dedicated server does, unless it is loaded already (once per JVM). */
    public static synchronized void load() {
        if (dist == null) load(Dist.DEDICATED_SERVER);
    }

    /**
     * Loads the mod for that side. The client runs the common start too: on a JVM already loaded as the server, loading
     * the client adds the client-only mod classes, subscribers and the client start to it.
     */
    public static synchronized void load(Dist side) {
        if (dist == side) return;
        if (dist != null && side != Dist.CLIENT) throw new IllegalStateException("Already loaded as " + dist);
        boolean added = dist != null;
        dist = side;
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        if (!added) BOOTSTRAP.forEach(name -> load(name, true, loader));
        List<Class<?>> found = scan(loader);
        Predicate<Dist[]> sides = added ? dists -> List.of(dists).equals(List.of(Dist.CLIENT)) : dists -> Arrays.asList(dists).contains(side);

        // One container and one bus per mod id; every @Mod class of that id for this side shares them.
        Map<String, List<Class<?>>> modClasses = new LinkedHashMap<>();
        for (Class<?> type : found) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) continue;
            if (sides.test(mod.dist())) modClasses.computeIfAbsent(mod.value(), id -> new ArrayList<>()).add(type);
        }
        modClasses.forEach((id, classes) -> {
            if (!added) MODS.add(new ModContainer(new Info(id, version(classes.get(0))), BusBuilder.builder().markerType(IModBusEvent.class).build()));
            // Classes for both sides come before side-only ones.
            classes.sort(Comparator.comparing((Class<?> type) -> type.getAnnotation(Mod.class).dist().length).reversed()
                    .thenComparing(Class::getName));
        });
        // Mods the run declares installed without their code (-Dstandin.mods=id@version,...): listed, nothing constructed.
        if (!added) for (String declared : System.getProperty("standin.mods", "").split(",")) {
            String[] idVersion = declared.strip().split("@", 2);
            if (!idVersion[0].isEmpty()) MODS.add(new ModContainer(new Info(idVersion[0],
                    new DefaultArtifactVersion(idVersion.length > 1 ? idVersion[1] : "0")), BusBuilder.builder().build()));
        }
        if (!added) ModList.of(MODS);
        for (ModContainer mod : MODS) {
            for (Class<?> type : modClasses.getOrDefault(mod.getModId(), List.of())) {
                construct(type, mod, side);
                loaded(mod, "constructed " + type.getName());
            }
        }
        for (Class<?> type : found) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null) continue;
            ModContainer mod = subscriber.modid().isEmpty() && MODS.size() == 1 ? MODS.get(0)
                    : ModList.get().getModContainerById(subscriber.modid()).orElse(null);
            if (mod == null || !sides.test(subscriber.value())) continue;
            boolean modBus = subscriber.bus() == EventBusSubscriber.Bus.MOD;
            (modBus ? mod.getEventBus() : NeoForge.EVENT_BUS).register(type);
            loaded(mod, "subscribed " + type.getName() + (modBus ? " (mod bus)" : " (game bus)"));
        }

        if (added) {
            startClient(loader);
            return;
        }
        // RegisterEvent for every registry: these first, in this order, then the rest in creation order.
        List<Registry<?>> order = new ArrayList<>();
        for (ResourceKey<?> key : List.of(Registries.DATA_COMPONENT_TYPE, NeoForgeRegistries.Keys.ATTACHMENT_TYPES, Registries.BLOCK,
                Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.RECIPE_SERIALIZER, Registries.CREATIVE_MODE_TAB)) {
            order.add(key == NeoForgeRegistries.Keys.ATTACHMENT_TYPES ? NeoForgeRegistries.ATTACHMENT_TYPES
                    : BuiltInRegistries.REGISTRY.get(key.location()));
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) if (!order.contains(registry)) order.add(registry);
        for (Registry<?> registry : order) {
            for (ModContainer mod : MODS) mod.getEventBus().post(new RegisterEvent(registry.key(), registry));
        }
        for (ModContainer mod : MODS) {
            for (ModConfig config : mod.getConfigs()) config.getSpec().loadDefaults();
            mod.getEventBus().post(new RegisterPayloadHandlersEvent());
        }

        for (Class<?> type : found) {
            GameTestHolder holder = type.getAnnotation(GameTestHolder.class);
            if (holder != null && ModList.get().isLoaded(holder.value())) GAME_TEST_HOLDERS.add(type);
        }
        if (side == Dist.CLIENT) startClient(loader);
    }

    /**
     * The client's start after loading: this thread becomes the render thread, then the first resource load from the
     * classpath's assets: mods register their shaders and reload listeners, the listeners run, and the baked models are
     * handed to the mods.
     */
    private static void startClient(ClassLoader loader) {
        RenderSystem.initRenderThread();
        ResourceManager resources = location -> Optional.ofNullable(loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath()))
                .map(url -> new Resource(url::openStream));
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        for (ModContainer mod : MODS) {
            mod.getEventBus().post(new RegisterShadersEvent(resources));
            mod.getEventBus().post(reload);
        }
        for (PreparableReloadListener listener : reload.getListeners()) {
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(resources);
        }
        bakeModels();
    }

    /** The model step of a client resource load: the stand-in bakes its models of block states and items, then mods edit them. */
    public static void bakeModels() {
        StandInModels.bake(Minecraft.getInstance().getModelManager().getBakedRegistry());
        for (ModContainer mod : MODS) mod.getEventBus().post(new ModelEvent.ModifyBakingResult(Minecraft.getInstance().getModelManager().getBakedRegistry()));
    }

    /**
     * Runs the loaded mods' game tests like the game-test server: the server starts, each test runs in a fresh level,
     * the server stops. Prints one line per test and "N passed, N failed"; returns the results by test name.
     */
    public static Map<String, StandInGameTestRunner.Result> runGameTests(String filter, PrintStream out) {
        load();
        MinecraftServer server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        try {
            return StandInGameTestRunner.runAll(GAME_TEST_HOLDERS, filter, out);
        } finally {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }
    }

    /** Prints the loaded mods, what they registered, their creative tabs and their configs at default values. */
    public static void printLoaded(PrintStream out) {
        out.println("Loaded as " + dist + ": " + MODS.size() + " mod(s)");
        for (ModContainer mod : MODS) {
            String id = mod.getModId();
            out.println("Mod " + id + " " + mod.getModInfo().getVersion());
            LOADED_CLASSES.getOrDefault(id, List.of()).forEach(line -> out.println("  " + line));
            print(out, "Blocks", BuiltInRegistries.BLOCK, id);
            print(out, "Items", BuiltInRegistries.ITEM, id);
            print(out, "Block entity types", BuiltInRegistries.BLOCK_ENTITY_TYPE, id);
            print(out, "Data component types", BuiltInRegistries.DATA_COMPONENT_TYPE, id);
            print(out, "Recipe serializers", BuiltInRegistries.RECIPE_SERIALIZER, id);
            List<String> attachments = new ArrayList<>();
            for (var type : NeoForgeRegistries.ATTACHMENT_TYPES) {
                ResourceLocation key = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
                if (key.getNamespace().equals(id)) attachments.add(key.getPath() + (type.codec() == null ? " (not saved)" : ""));
            }
            out.println("Attachment types (" + attachments.size() + "): " + String.join(", ", attachments));
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                ResourceLocation key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
                if (!key.getNamespace().equals(id)) continue;
                tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
                List<String> items = tab.getDisplayItems().stream().map(stack -> describe(stack, id)).toList();
                out.println("Creative tab " + key + " \"" + tab.getDisplayName().getString() + "\", icon "
                        + describe(tab.getIconItem(), id) + " (" + items.size() + " items): " + String.join(", ", items));
            }
            List<String> payloads = PayloadRegistrar.PAYLOADS.keySet().stream()
                    .filter(key -> key.getNamespace().equals(id)).map(ResourceLocation::toString).sorted().toList();
            out.println("Payloads (" + payloads.size() + "): " + String.join(", ", payloads));
            for (ModConfig config : mod.getConfigs()) {
                List<String> values = config.getSpec().getValues().stream()
                        .map(value -> value.getPath() + " = " + value.get()).toList();
                out.println("Config " + config.getFileName() + " (" + config.getType() + "): " + String.join(", ", values));
            }
        }
    }

    private static <T> void print(PrintStream out, String title, Registry<T> registry, String namespace) {
        List<String> ids = new ArrayList<>();
        for (T value : registry) {
            ResourceLocation key = registry.getKey(value);
            if (key.getNamespace().equals(namespace)) ids.add(key.toString());
        }
        out.println(title + " (" + ids.size() + "): " + String.join(", ", ids));
    }

    /** Item id, count above one, and the values of the mod's data components on the stack. */
    private static String describe(ItemStack stack, String namespace) {
        StringBuilder text = new StringBuilder(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        if (stack.getCount() > 1) text.append(" x").append(stack.getCount());
        for (var type : BuiltInRegistries.DATA_COMPONENT_TYPE) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (key.getNamespace().equals(namespace) && stack.has(type)) text.append(" {").append(key.getPath()).append('=').append((Object) stack.get(type)).append('}');
        }
        return text.toString();
    }

    private static void loaded(ModContainer mod, String line) {
        LOADED_CLASSES.computeIfAbsent(mod.getModId(), id -> new ArrayList<>()).add(line);
    }

    /** Calls the mod class's public constructor, passing what its parameters ask for: the mod bus, the container, the side. */
    private static void construct(Class<?> type, ModContainer mod, Dist side) {
        Constructor<?>[] constructors = type.getConstructors();
        if (constructors.length != 1) throw new IllegalStateException(type + " needs exactly one public constructor");
        Class<?>[] parameters = constructors[0].getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == IEventBus.class) arguments[i] = mod.getEventBus();
            else if (parameters[i] == ModContainer.class) arguments[i] = mod;
            else if (parameters[i] == Dist.class) arguments[i] = side;
            else throw new IllegalStateException(type + ": unsupported constructor parameter " + parameters[i]);
        }
        try {
            constructors[0].newInstance(arguments);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Failed to construct " + type.getName(), exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to construct " + type.getName(), exception);
        }
    }

    /** The mod's version from its jar manifest, "0" when it runs from a class directory. */
    private static ArtifactVersion version(Class<?> modClass) {
        String version = modClass.getPackage().getImplementationVersion();
        return new DefaultArtifactVersion(version == null ? "0" : version);
    }

    private static Class<?> load(String name, boolean initialize, ClassLoader loader) {
        try {
            return Class.forName(name, initialize, loader);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The classes under MOD_PACKAGE (class directory or jar), by name, loaded without running their static
     * initializers: the launcher reads their annotations, as FML scans a mod file.
     */
    private static List<Class<?>> scan(ClassLoader loader) {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(MOD_PACKAGE))) {
                if (url.getProtocol().equals("file")) {
                    Path root = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(path -> MOD_PACKAGE + "/" + root.relativize(path).toString().replace('\\', '/')).forEach(names::add);
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Collections.list(jar.entries()).forEach(entry -> names.add(entry.getName()));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return names.stream().filter(name -> name.startsWith(MOD_PACKAGE + "/") && name.endsWith(".class"))
                .map(name -> name.substring(0, name.length() - 6).replace('/', '.')).sorted().distinct()
                .<Class<?>>map(name -> load(name, false, loader)).toList();
    }

    private record Info(String getModId, ArtifactVersion getVersion) implements IModInfo { }
}
