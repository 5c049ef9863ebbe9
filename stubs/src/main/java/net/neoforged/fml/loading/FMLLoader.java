// Stand-in for FML's loader: finds the mod, boots Mixin on the game class loader, builds the mod and starts the game.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.client.main.Main;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public class FMLLoader {
    public static void launch(Path gameDir, Set<String> with) throws Exception {
        ClassLoader loader = FMLLoader.class.getClassLoader();
        Files.createDirectories(gameDir);
        // 1. The mod: the class-path entry holding META-INF/neoforge.mods.toml.
        URI toml = loader.getResource("META-INF/neoforge.mods.toml").toURI();
        String modId = null, section = "";
        List<String> configs = new ArrayList<>(), subscribers = new ArrayList<>(), modBus = new ArrayList<>();
        String modClass = null;
        try (FileSystem jar = toml.getScheme().equals("jar") ? FileSystems.newFileSystem(toml, Map.of()) : null) {
            Path tomlPath = Path.of(toml);
            // The file is matched line by line rather than parsed as TOML, and value keeps only a
            // quoted string, so an unquoted or multi-line value is ignored.
            for (String line : Files.readAllLines(tomlPath)) {
                line = line.strip();
                if (line.startsWith("[")) section = line;
                else if (section.equals("[[mods]]") && line.matches("modId\\s*=.*")) modId = value(line);
                else if (section.equals("[[mixins]]") && line.matches("config\\s*=.*")) configs.add(value(line));
            }
            // 4a. Scan the mod's classes from their bytes (mixins must never be loaded directly).
            try (Stream<Path> files = Files.walk(tomlPath.getParent().getParent())) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                    ClassNode n = new ClassNode();
                    new ClassReader(Files.readAllBytes(p)).accept(n, ClassReader.SKIP_CODE);
                    if (n.visibleAnnotations != null) for (AnnotationNode a : n.visibleAnnotations) {
                        if (a.desc.equals("Lnet/neoforged/fml/common/Mod;")) modClass = n.name.replace('/', '.');
                        else if (a.desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;") && client(a))
                            (modBus(a) ? modBus : subscribers).add(n.name.replace('/', '.'));
                    }
                }
            }
        }
        // 2. Mixin, installed in the loader before any mod or game class loads.
        MixinBootstrap.init();
        for (String c : configs) Mixins.addConfiguration(c);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        var transformer = ((FmlMixinService) MixinService.getService()).transformer;
        ((Main.GameLoader) loader).transformer = (name, bytes) -> transformer.transformClassBytes(name, name, bytes);
        // 3. Loaded mods.
        Set<String> mods = new HashSet<>(Set.of("minecraft", "neoforge", modId));
        mods.addAll(with);
        ModList.setLoaded(mods);
        // 4b. The @Mod class, then the client's @EventBusSubscriber classes, each on the bus it names (GAME by default).
        Class.forName(modClass, true, loader).getConstructor().newInstance();
        for (String s : modBus) ModLoader.MOD_BUS.register(Class.forName(s, true, loader));
        for (String s : subscribers) NeoForge.EVENT_BUS.register(Class.forName(s, true, loader));
        if (with.contains("distanthorizons")) Class.forName("com.seibel.distanthorizons.neoforge.DistantHorizonsStandIn", true, loader).getMethod("init").invoke(null);
        // 5. The game.
        Method launch = Class.forName("net.minecraft.client.Minecraft", true, loader).getMethod("launch", Path.class, BufferedReader.class);
        Main.invoke(launch, gameDir, new BufferedReader(new InputStreamReader(System.in)));
    }

    private static String value(String line) {
        return line.replaceAll("^[^=]*=\\s*[\"']([^\"']*)[\"'].*$", "$1");
    }

    /** EventBusSubscriber.bus (an enum: {descriptor, name}) names MOD. */
    private static boolean modBus(AnnotationNode a) {
        List<Object> v = a.values == null ? List.of() : a.values;
        for (int i = 0; i < v.size(); i += 2) if (v.get(i).equals("bus")) return ((String[]) v.get(i + 1))[1].equals("MOD");
        return false;
    }

    /** EventBusSubscriber.value (Dist[]): absent (both sides), empty, or naming CLIENT. */
    private static boolean client(AnnotationNode a) {
        List<Object> v = a.values == null ? List.of() : a.values;
        for (int i = 0; i < v.size(); i += 2)
            if (v.get(i).equals("value")) {
                List<?> dists = (List<?>) v.get(i + 1);
                return dists.isEmpty() || dists.stream().anyMatch(d -> ((String[]) d)[1].equals("CLIENT"));
            }
        return true;
    }
}
