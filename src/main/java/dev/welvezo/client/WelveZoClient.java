/*
 * Handles client input. A mod-bus subscriber registers the key mappings, and a game-bus subscriber
 * drains each key's queued clicks once per client tick, routing them to entity or player export,
 * world snapshots and recordings, the map screen, movement recording and short animation
 * recordings. Every key except the replay toggle is ignored while there is no player or level, or
 * while a screen is open. Targeting goes through pick, which limits the entity ray trace to the
 * distance of the first block hit, and say reports results and errors to the player in chat.
 */
package dev.welvezo.client;

import dev.welvezo.WelveZo;
import dev.welvezo.export.ExportService;
import dev.welvezo.mapa.PantallaMapa;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.entity.PartEntity;

/** Integracion cliente: teclas y seleccion de la entidad apuntada. */
public final class WelveZoClient {

    /**
     * Maximum distance in blocks that pick searches along the view ray.
     */
    private static final double PICK_RANGE = 64.0;

    private WelveZoClient() {}

    /**
     * Registered on the mod bus, because key mappings must be registered through
     * RegisterKeyMappingsEvent during loading rather than during play.
     */
    @EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            event.register(Keys.EXPORT);
            event.register(Keys.RECORD);
            event.register(Keys.WORLD);
            event.register(Keys.REPLAY);
            event.register(Keys.MAPA);
            event.register(Keys.MOVE);
            event.register(Keys.EXPORTAR_MUNDO);
            event.register(Keys.EXPORTAR_MUNDO_MOB);
            event.register(Keys.EXPORTAR_JUGADOR);
            event.register(Keys.GRABAR_MUNDO);
        }
    }

    @EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
    public static final class GameEvents {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Each while loop consumes every click queued since the last tick; a click that fails
            // the guard is still consumed, so it is dropped rather than kept for later.
            while (Keys.EXPORT.consumeClick()) {
                // Solo en el mundo y sin pantallas abiertas.
                if (mc.player == null || mc.level == null || mc.screen != null) continue;
                exportTarget(mc);
            }
            while (Keys.EXPORTAR_JUGADOR.consumeClick()) {
                if (mc.player == null || mc.level == null || mc.screen != null) continue;
                exportar(mc, mc.player);
            }
            while (Keys.EXPORTAR_MUNDO.consumeClick()) {
                if (mc.player == null || mc.level == null || mc.screen != null) continue;
                fotoDelMundo(mc, null);
            }
            while (Keys.EXPORTAR_MUNDO_MOB.consumeClick()) {
                if (mc.player == null || mc.level == null || mc.screen != null) continue;
                // This key needs an entity under the crosshair; without one it only shows the
                // no-target message.
                Entity target = pick(mc);
                if (target == null) {
                    say(mc, Component.translatable("welvezo.msg.no_target")
                            .withStyle(ChatFormatting.YELLOW));
                    continue;
                }
                fotoDelMundo(mc, target);
            }
            while (Keys.MAPA.consumeClick()) {
                if (mc.player == null || mc.level == null || mc.screen != null) continue;
                mc.setScreen(new PantallaMapa());
            }
            while (Keys.REPLAY.consumeClick()) {
                // No world or screen guard applies, so the flag can be toggled at any time, even
                // with a screen open.
                dev.welvezo.world.ReplayBridge.enabled = !dev.welvezo.world.ReplayBridge.enabled;
                say(mc, Component.literal("Grabar escena con los caminos de Replay: "
                        + (dev.welvezo.world.ReplayBridge.enabled ? "SI" : "NO")));
            }
            while (Keys.GRABAR_MUNDO.consumeClick()) {
                if (mc.player == null || mc.level == null || mc.screen != null) continue;
                // The same key stops a running recording, refuses while an export is still
                // running, and otherwise starts a world-only recording.
                if (dev.welvezo.world.WorldRecorder.busy()) {
                    // La misma tecla termina la grabacion en curso.
                    dev.welvezo.world.WorldRecorder.stop();
                } else if (dev.welvezo.world.WorldRecorder.exportando()) {
                    say(mc, Component.literal("WelveZo 2: ya hay una exportacion en curso")
                            .withStyle(ChatFormatting.YELLOW));
                } else {
                    dev.welvezo.mapa.OpcionesGrabacion.asegurarLeido();
                    say(mc, Component.literal("Grabando solo el mundo, sin mobs ni jugadores (la misma tecla o J para terminar) · detalle "
                            + dev.welvezo.mapa.OpcionesGrabacion.radioDetalle + " bloques"));
                    // The filter passes only entities that esParteDelMundo accepts, so mobs,
                    // players, items, orbs and projectiles are left out of this recording.
                    dev.welvezo.world.WorldRecorder.start(
                            dev.welvezo.mapa.OpcionesGrabacion.radioDetalle, 30f, 60f, null,
                            WelveZoClient::esParteDelMundo);
                }
            }
            while (Keys.WORLD.consumeClick()) {
                if (mc.player == null || mc.level == null || mc.screen != null) continue;
                if (dev.welvezo.world.WorldRecorder.busy()) {
                    // La misma tecla termina la grabacion en curso.
                    dev.welvezo.world.WorldRecorder.stop();
                    continue;
                }
                dev.welvezo.mapa.OpcionesGrabacion.asegurarLeido();
                // Distant Horizons solo se menciona si esta instalado.
                String dh = !dev.welvezo.world.WorldRecorder.dhInstalado() ? ""
                        : (dev.welvezo.mapa.OpcionesGrabacion.incluirDh
                                ? " · con Distant Horizons" : " · sin Distant Horizons");
                say(mc, Component.literal("Grabando escena (J para terminar) · detalle "
                        + dev.welvezo.mapa.OpcionesGrabacion.radioDetalle + " bloques" + dh));
                // Unlike the world-only key, this call passes no entity filter.
                dev.welvezo.world.WorldRecorder.start(
                        dev.welvezo.mapa.OpcionesGrabacion.radioDetalle, 30f, 60f, null);
            }
            while (Keys.MOVE.consumeClick()) {
                if (mc.player == null || mc.level == null || mc.screen != null) continue;
                // Toggles movement recording; terminar yields the written path, or null, which is
                // reported as no file.
                if (dev.welvezo.move.GrabadorMove.grabando()) {
                    java.nio.file.Path out = dev.welvezo.move.GrabadorMove.terminar();
                    say(mc, Component.literal("move: listo -> "
                            + (out == null ? "sin archivo" : out.getFileName().toString())));
                } else {
                    java.nio.file.Path out = dev.welvezo.move.GrabadorMove.empezar();
                    say(mc, Component.literal(out == null ? "move: no se pudo empezar"
                            : "move: grabando el movimiento de la escena (M para terminar)"));
                }
            }
            while (Keys.RECORD.consumeClick()) {
                // Clicks are dropped while an animation recording is already running, so only one
                // runs at a time.
                if (mc.player == null || mc.level == null || mc.screen != null || AnimRecorder.busy()) {
                    continue;
                }
                Entity target = pick(mc);
                // Targets that are not exportable are rejected with the same message as having no
                // target at all.
                if (target == null || !ExportService.isExportable(target)) {
                    say(mc, Component.translatable("welvezo.msg.no_target").withStyle(ChatFormatting.YELLOW));
                    continue;
                }
                say(mc, Component.literal("WelveZo 2: grabando 5 s de ").append(target.getName()));
                // Records just this one target for 5 seconds.
                AnimRecorder.start(java.util.List.of(target), 5f, null);
            }
        }
    }

    /**
     * Exportacion del mundo. Con {@code mob == null} sin entidades; con un mob,
     * solo esa entidad junto al mundo.
     */
    private static void fotoDelMundo(Minecraft mc, Entity mob) {
        // A snapshot is refused while a recording is running or an export is still in progress.
        if (dev.welvezo.world.WorldRecorder.busy()
                || dev.welvezo.world.WorldRecorder.exportando()) {
            say(mc, Component.literal("WelveZo 2: ya hay una toma o una exportacion en curso")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Options are loaded before radioDetalle is read for the start call.
        dev.welvezo.mapa.OpcionesGrabacion.asegurarLeido();
        // The message and the entity filter both follow mob: null gives a filter that rejects
        // every entity, otherwise one that accepts only that exact object, compared by reference.
        say(mc, mob == null
                ? Component.literal("WelveZo 2: exportando el mundo, sin mobs")
                        .withStyle(ChatFormatting.GRAY)
                : Component.literal("WelveZo 2: exportando el mundo con ")
                        .append(mob.getName()).withStyle(ChatFormatting.GRAY));
        // Filtro de entidades: ninguna, o solo el mob pedido.
        dev.welvezo.world.WorldRecorder.start(
                dev.welvezo.mapa.OpcionesGrabacion.radioDetalle, 30f, 1f,
                null, mob == null ? (e -> false) : (e -> e == mob));
    }

    /** Entidades que cuentan como parte del mundo: ni seres vivos, ni items, ni orbes, ni proyectiles. */
    private static boolean esParteDelMundo(Entity e) {
        // Anything not excluded counts as part of the world; a minecart passes, for example, while
        // an armor stand, being a LivingEntity, does not.
        return !(e instanceof net.minecraft.world.entity.LivingEntity)
                && !(e instanceof net.minecraft.world.entity.item.ItemEntity)
                && !(e instanceof net.minecraft.world.entity.ExperienceOrb)
                && !(e instanceof net.minecraft.world.entity.projectile.Projectile);
    }

    private static void exportTarget(Minecraft mc) {
        Entity target = pick(mc);
        if (target == null) {
            say(mc, Component.translatable("welvezo.msg.no_target").withStyle(ChatFormatting.YELLOW));
            return;
        }
        exportar(mc, target);
    }

    private static void exportar(Minecraft mc, Entity target) {
        // Non-exportable targets only get a message naming them; export is never attempted.
        if (!ExportService.isExportable(target)) {
            say(mc, Component.translatable("welvezo.msg.not_a_mob", target.getName())
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        say(mc, Component.translatable("welvezo.msg.exporting", target.getName())
                .withStyle(ChatFormatting.GRAY));

        try {
            // The export runs synchronously on the client thread inside this tick.
            ExportService.Result r = ExportService.export(target, true);
            // The file name is rendered as a link that opens the containing folder, and hovering
            // over it shows the full path.
            Component path = Component.literal(r.file().getFileName().toString())
                    .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE,
                                    r.file().getParent().toString()))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.literal(r.file().toString()))));
            say(mc, Component.translatable("welvezo.msg.done", path,
                    r.bones(), r.vertices(), r.passes(), r.textures())
                    .withStyle(ChatFormatting.GREEN));

            // The no-rig hint appears only when geometry was produced with at most one bone; an
            // export with zero vertices gets no hint.
            if (r.bones() <= 1 && r.vertices() > 0) {
                say(mc, Component.translatable("welvezo.msg.no_rig")
                        .withStyle(ChatFormatting.GOLD));
            }
            for (String w : r.warnings()) {
                say(mc, Component.literal(" - " + w).withStyle(ChatFormatting.GOLD));
            }
        } catch (Exception e) {
            WelveZo.LOG.error("fallo el export de {}", target, e);
            say(mc, Component.translatable("welvezo.msg.failed", String.valueOf(e.getMessage()))
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** Busca la entidad bajo la mira. */
    private static Entity pick(Minecraft mc) {
        // The camera entity is used when one is set, so picking follows spectator or other camera
        // views, with the player as fallback.
        Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        // The partial tick interpolates between ticks, so the ray starts from the eye position
        // actually rendered this frame.
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(true);
        Vec3 from = cam.getEyePosition(pt);
        Vec3 dir = cam.getViewVector(pt);

        // Primero un trace solo de BLOQUES, para que la distancia que limita sea la del
        // bloque alcanzado.
        double range = PICK_RANGE;
        // A block-only trace with fluids excluded; when a block is hit, its distance replaces the
        // range, so a wall 10 blocks away limits the entity search to 10 blocks and hides entities
        // behind it.
        var block = cam.pick(PICK_RANGE, pt, false);
        if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            range = block.getLocation().distanceTo(from);
        }
        Vec3 to = from.add(dir.scale(range));
        // The box is swept along the whole ray and grown by one block on each side, so it covers
        // every candidate entity near the line.
        AABB box = cam.getBoundingBox().expandTowards(dir.scale(range)).inflate(1.0);

        // Spectators and the local player are excluded; the last argument is the squared range
        // because the distance comparison is done on squared values.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(cam, from, to, box,
                e -> !e.isSpectator() && e != mc.player, range * range);

        // When the custom trace finds nothing, the game's own crosshair target is used instead.
        Entity target = hit != null ? hit.getEntity() : mc.crosshairPickEntity;
        // A hit on one part of a multipart entity is replaced by its parent, so the whole entity
        // is selected.
        if (target instanceof PartEntity<?> part && part.getParent() != null) target = part.getParent();
        return target;
    }

    /**
     * Messages are silently dropped when there is no player; otherwise they get the [WelveZo]
     * prefix and go to chat rather than the action bar.
     */
    private static void say(Minecraft mc, Component msg) {
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("[WelveZo] ").append(msg), false);
        }
    }
}
