/*
 * Lets the player pick which recorded entities go into the exported scene. The constructor groups
 * the candidate tracks from the batch export by entity type, with players under "#jugador", and
 * puts players first, then types by descending count. The flat row list mixes type headers and
 * entity rows and is rebuilt whenever a type is folded or unfolded. The identity set of excluded
 * tracks is the only selection state: clicks and buttons change it, and render reads it each
 * frame. Exporting hands the excluded tracks to the batch export and swaps to the progress screen;
 * the world export keeps running meanwhile.
 */
package dev.welvezo.mapa;

import dev.welvezo.world.ExportPorLotes;
import dev.welvezo.world.WorldRecorder.EntityTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Elige que mobs van a la escena antes de exportarlos, agrupados por tipo, con clic por fila
 * o por tipo. Por defecto van todos.
 */
public final class PantallaElegirMobs extends Screen {

    /** La key es un id de tipo de entidad ("minecraft:cow"); "#jugador" agrupa a todos los
     * jugadores. Adentro, las entidades en el orden en que llegaron. */
    private final Map<String, List<EntityTrack>> porTipo = new LinkedHashMap<>();
    /**
     * Display name per type, taken from the first track seen of that type; players get a fixed
     * "Jugadores" label.
     */
    private final Map<String, Component> nombreTipo = new LinkedHashMap<>();
    /** Las entidades que no se exportan. */
    private final Set<EntityTrack> fuera = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Headers and entities share this list, and click and render logic tell them apart with
     * instanceof; each header is followed by its entities unless it is folded.
     */
    private final List<Object> filas = new ArrayList<>(); // String tipo | EntityTrack
    private final Set<String> plegados = new HashSet<>();
    private final ExportPorLotes lotes;
    /**
     * scroll is the index in filas of the first drawn row; the list bounds are only set in init,
     * so before that visibles() falls back to 1.
     */
    private int scroll, listaY0, listaY1, listaX0, listaX1;
    private static final int ALTO_FILA = 12, ANCHO_FLECHA = 12;
    /**
     * Fixed at construction; the export label derives the included count as total minus the
     * excluded set.
     */
    private int total;
    private Button exportarBoton;

    public PantallaElegirMobs(ExportPorLotes lotes) {
        super(Component.literal("WelveZo 2: que mobs van a la escena"));
        this.lotes = lotes;
        List<EntityTrack> todas = lotes.candidatas();
        this.total = todas.size();
        Map<String, List<EntityTrack>> agrupadas = new LinkedHashMap<>();
        for (EntityTrack t : todas) {
            String tipo = t.entity instanceof Player ? "#jugador"
                    : BuiltInRegistries.ENTITY_TYPE.getKey(t.entity.getType()).toString();
            // Within a type, tracks keep the order the candidate list gave them.
            agrupadas.computeIfAbsent(tipo, k -> new ArrayList<>()).add(t);
            nombreTipo.putIfAbsent(tipo, t.entity instanceof Player
                    ? Component.literal("Jugadores")
                    : t.entity.getType().getDescription());
        }
        // Los jugadores arriba, despues los tipos con mas entidades.
        List<String> orden = new ArrayList<>(agrupadas.keySet());
        // Descending by group size, e.g. cows 5 and pigs 2 gives cows first; List.sort is stable,
        // so equal sizes keep first-seen order.
        orden.sort((a, b) -> a.equals("#jugador") ? -1 : b.equals("#jugador") ? 1
                : Integer.compare(agrupadas.get(b).size(), agrupadas.get(a).size()));
        for (String t : orden) porTipo.put(t, agrupadas.get(t));
        armarFilas();
    }

    /** Lo que se dibuja: los tipos como cabecera, y debajo sus entidades si el tipo no esta
     * plegado. Conserva plegados y scroll. */
    private void armarFilas() {
        filas.clear();
        porTipo.forEach((t, l) -> {
            filas.add(t);
            if (!plegados.contains(t)) filas.addAll(l);
        });
        // Clamps scroll after the row count changes, e.g. 30 rows with 14 visible allows up to 16,
        // but folding down to 8 rows gives min(16, -6), raised to 0.
        scroll = Math.max(0, Math.min(scroll, filas.size() - visibles()));
    }

    private void plegarTodos(boolean plegar) {
        plegados.clear();
        if (plegar) plegados.addAll(porTipo.keySet());
        armarFilas();
    }

    @Override
    protected void init() {
        // The list is at most 340 px wide, centred, with at least a 10 px margin.
        listaX0 = Math.max(10, width / 2 - 170);
        listaX1 = Math.min(width - 10, width / 2 + 170);
        listaY0 = 48;
        listaY1 = height - 82;
        // The action row sits at height - 50, the fold buttons 24 px above it and the export
        // button 24 px below it.
        int y = height - 50, x = width / 2 - 160;
        addRenderableWidget(Button.builder(Component.literal("Todos"),
                b -> fuera.clear()).bounds(x, y, 76, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Ninguno"),
                b -> { fuera.clear(); porTipo.values().forEach(fuera::addAll); })
                .bounds(x + 81, y, 76, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Solo jugadores"),
                b -> soloJugadores()).bounds(x + 162, y, 158, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▼ Desplegar todo"),
                b -> plegarTodos(false)).bounds(x, y - 24, 158, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▶ Plegar todo"),
                b -> plegarTodos(true)).bounds(x + 162, y - 24, 158, 20).build());
        exportarBoton = addRenderableWidget(Button.builder(textoExportar(),
                b -> exportar()).bounds(x, y + 24, 320, 20).build());
    }

    /** Deja en la escena solo a los jugadores. */
    public void soloJugadores() {
        fuera.clear();
        // Only tracks outside the "#jugador" group are excluded; players are all included again.
        porTipo.forEach((t, l) -> { if (!t.equals("#jugador")) fuera.addAll(l); });
    }

    /** Simula un clic en la fila visible dada, en la flecha o en la casilla. */
    public void clicEnFila(int fila, boolean enFlecha) {
        // fila counts from the top visible row, not from the start of filas; x + 4 lands inside
        // the 12 px arrow, x + 32 past it, and y is the row's middle, so the real click handling
        // runs.
        mouseClicked(listaX0 + (enFlecha ? 4 : 32), listaY0 + fila * ALTO_FILA + ALTO_FILA / 2.0, 0);
    }

    public int filas() {
        return filas.size();
    }

    /** Manda lo elegido y pasa a la pantalla de progreso. */
    public void exportar() {
        // The excluded tracks, not the chosen ones, are passed, as a new list.
        lotes.elegir(new ArrayList<>(fuera));
        Minecraft.getInstance().setScreen(new PantallaExportando(lotes));
    }

    private Component textoExportar() {
        // With total 10, 10 excluded shows the world-only text, and 9 excluded shows "Exportar 1
        // mob de 10".
        int van = total - fuera.size();
        return Component.literal(van == 0 ? "Exportar sin mobs (solo el mundo)"
                : "Exportar " + van + (van == 1 ? " mob" : " mobs") + " de " + total);
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc does nothing, so the screen is only left through the export button.
        return false;
    }

    private int visibles() {
        // E.g. height 300 gives listaY1 218, so 170 / 12 = 14 rows.
        return Math.max(1, (listaY1 - listaY0) / ALTO_FILA);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int max = Math.max(0, filas.size() - visibles());
        // Each wheel notch moves 3 rows; a positive sy scrolls up by lowering scroll.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy) * 3));
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (boton == 0 && mx >= listaX0 && mx < listaX1
                && my >= listaY0 && my < listaY1) {
            // Row under the pointer, offset by scroll; the bounds check below skips empty space
            // under the last row.
            int i = scroll + (int) ((my - listaY0) / ALTO_FILA);
            if (i >= 0 && i < filas.size()) {
                Object f = filas.get(i);
                // remove returns false when the type was unfolded, and then it is added, so one
                // click toggles folding.
                if (f instanceof String tipo && mx < listaX0 + ANCHO_FLECHA) {
                    // la flecha del tipo: despliega/pliega
                    if (!plegados.remove(tipo)) plegados.add(tipo);
                    armarFilas();
                } else if (f instanceof String tipo) {
                    // si todos estan afuera entran todos; si no, salen todos
                    List<EntityTrack> l = porTipo.get(tipo);
                    // A mixed type counts as not all out, so a click on it excludes the whole
                    // type.
                    boolean todosAfuera = l.stream().allMatch(fuera::contains);
                    if (todosAfuera) l.forEach(fuera::remove);
                    else fuera.addAll(l);
                } else {
                    EntityTrack t = (EntityTrack) f;
                    if (!fuera.remove(t)) fuera.add(t);
                }
                return true;
            }
        }
        // Clicks outside the list, or on empty rows, reach the buttons through the superclass.
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Refreshed every frame because the excluded set changes from several buttons and clicks.
        if (exportarBoton != null) exportarBoton.setMessage(textoExportar());
        super.render(g, mx, my, partial); // los botones
        int cx = width / 2;
        g.drawCenteredString(font, title, cx, 8, 0xFFFFFF);
        g.drawCenteredString(font, "Tildado = se exporta. Clic en la casilla para sacarlo; en el tipo, todos. La flecha pliega el tipo.",
                cx, 20, 0xA0A0A0);
        // la etapa del export del mundo, que sigue mientras se elige
        ExportPorLotes.Etapa e = lotes.etapa();
        // ELIGIENDO means the world part has finished and only the entity choice is pending.
        String atras = e == ExportPorLotes.Etapa.ELIGIENDO
                ? "El mundo ya esta exportado: solo faltan los mobs"
                : "Exportando el mundo mientras elegis: " + e.texto;
        g.drawCenteredString(font, atras, cx, 32, 0x70A0E0);

        // la lista
        g.fill(listaX0 - 2, listaY0 - 2, listaX1 + 2, listaY1 + 2, 0x80000000);
        // Clips rows and the hover highlight to the list box.
        g.enableScissor(listaX0, listaY0, listaX1, listaY1);
        int n = visibles();
        for (int k = 0; k < n && scroll + k < filas.size(); k++) {
            Object f = filas.get(scroll + k);
            int y = listaY0 + k * ALTO_FILA;
            // franja de la fila bajo el mouse
            boolean encima = mx >= listaX0 && mx < listaX1 && my >= y && my < y + ALTO_FILA;
            if (encima) g.fill(listaX0, y, listaX1, y + ALTO_FILA, 0x30FFFFFF);
            if (f instanceof String tipo) {
                List<EntityTrack> l = porTipo.get(tipo);
                long afuera = l.stream().filter(fuera::contains).count();
                boolean sobreFlecha = encima && mx < listaX0 + ANCHO_FLECHA;
                g.drawString(font, plegados.contains(tipo) ? "▶" : "▼",
                        listaX0 + 2, y + 2, sobreFlecha ? 0xFFFFFF : 0xA0A0A0, false);
                // State 1 when none are excluded, 0 when all are, 2 when mixed.
                casilla(g, listaX0 + ANCHO_FLECHA + 2, y + 1,
                        afuera == 0 ? 1 : (afuera == l.size() ? 0 : 2));
                g.drawString(font, Component.empty().append(nombreTipo.get(tipo))
                        .append(" (" + (l.size() - afuera) + " de " + l.size() + ")"),
                        listaX0 + ANCHO_FLECHA + 16, y + 2, 0xFFE080);
            } else {
                EntityTrack t = (EntityTrack) f;
                boolean va = !fuera.contains(t);
                casilla(g, listaX0 + ANCHO_FLECHA + 14, y + 1, va ? 1 : 0);
                g.drawString(font, nombre(t), listaX0 + ANCHO_FLECHA + 28, y + 2,
                        va ? 0xFFFFFF : 0x808080);
            }
        }
        g.disableScissor();
        // la barrita del scroll
        if (filas.size() > n) {
            int alto = listaY1 - listaY0;
            // Bar height is proportional to the visible share with a 10 px minimum, e.g. 170 px,
            // 14 visible of 28 gives 85 px, and its offset moves (170 - 85) * scroll / 14.
            int barra = Math.max(10, alto * n / filas.size());
            int yb = listaY0 + (alto - barra) * scroll / Math.max(1, filas.size() - n);
            g.fill(listaX1 - 3, yb, listaX1, yb + barra, 0xFFA0A0A0);
        }
    }

    /** Casilla: 0=afuera (vacia), 1=adentro (✔), 2=mezcla (el tipo tiene de los dos). */
    private void casilla(GuiGraphics g, int x, int y, int estado) {
        g.fill(x, y, x + 10, y + 10, 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + 9, y + 9, 0xFF202020);
        if (estado == 1) g.drawString(font, "✔", x + 1, y + 1, 0x60E060, false);
        else if (estado == 2) g.fill(x + 3, y + 4, x + 7, y + 6, 0xFFE0C040);
    }

    private Component nombre(EntityTrack t) {
        // cuanto dura la entidad en la toma
        float dura = t.times.isEmpty() ? 0 : t.times.get(t.times.size() - 1) - t.times.get(0);
        return Component.empty().append(t.entity.getName())
                .append(String.format(" · %.1f s en la toma", dura));
    }
}
