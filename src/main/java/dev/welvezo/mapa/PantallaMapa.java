package dev.welvezo.mapa;

import dev.welvezo.world.WorldRecorder;

import net.minecraft.client.gui.screens.Screen;

/**
 * Mapa para elegir la zona que se va a grabar. Clic izquierdo arrastrando
 * marca la zona, la rueda hace zoom, el clic derecho mueve la vista y el clic
 * de la rueda encuadra todo.
 *
 * <p>Debajo van las regiones grandes de {@link MapaGrande}, encima el mapa fino
 * alrededor del jugador (1 px de textura = 2 bloques), y sobre eso las
 * secciones de DH, lo que lleva la toma, los chunks con datos y la selección.
 */
public final class PantallaMapa extends Screen {

    private static final int RADIO_POR_DEFECTO = 640;
    private static final int BLOQUES_POR_PIXEL = 2;

    private MapaMundo mapa;

    // Área del plano dentro de la pantalla, en píxeles de GUI.
    private int lado;
    private int origenX, origenY;

    // Plano visible: centro del mapa, en coordenadas de mundo, y bloques por píxel.
    private double centroX, centroZ;
    private double bloquesPorPixelPantalla;
    private boolean vistaLista;

    // Arrastre de selección y arrastre de paneo (cada uno con su botón).
    private int arrastreX0, arrastreZ0, arrastreX1, arrastreZ1;
    private boolean haySeleccion;
    private boolean arrastrando;  // izquierdo: marcar la zona
    private boolean paneando;     // derecho: mover la vista

    // Color de cada nivel de DH: lo usan las barritas bajo los botones, el
    // plano y el desglose de abajo.
    private static final int[] COLOR_NIVEL = {0x40E0FF, 0x40E060, 0xFFE040, 0xFF9020, 0xFF4040, 0xFF50D0, 0x9070FF};
    private final java.util.List<net.minecraft.client.gui.components.Button> botonesNivel = new java.util.ArrayList<>();

    // Caché de las secciones de DH que se exportan, válida mientras no cambie la clave.
    private String claveEfectivas;
    private java.util.Set<SeccionDh> efectivas = java.util.Collections.emptySet();

    // Zona que ya tiene la toma en curso (releída del grabador cada segundo).
    private java.util.Set<Long> chunksToma = java.util.Set.of();
    private long tomaLeida;

    // Columna de opciones: a la derecha del plano, o debajo si no entra.
    private int colX, colY;

    /** Botón «Guardar opciones»; su texto dice si lo de disco coincide con lo de acá. */
    private net.minecraft.client.gui.components.Button guardarBoton;

    /** Último aviso del «Guardar opciones», con cuándo se apaga. */
    private String avisoGuardado;
    private long avisoHasta;

    public PantallaMapa() {
        super(net.minecraft.network.chat.Component.literal("WelveZo 2: zona a grabar"));
    }

    @Override
    protected void init() {
        // Lee las opciones si todavía no se leyeron.
        OpcionesGrabacion.asegurarLeido();
        if (mapa == null) {
            // The map is built only once and survives re-runs of init. onClose sets it to null, so
            // a reopened screen builds a fresh one.
            mapa = MapaMundo.alrededorDelJugador(RADIO_POR_DEFECTO, BLOQUES_POR_PIXEL);
        }

        // Plano cuadrado: usa el alto, deja una columna de opciones a la derecha.
        // Si no entra, la columna va debajo del plano.
        botonesNivel.clear();
        origenY = 36;
        // The side layout needs room for the 320-wide column plus margins. For example, 854×480
        // gives min(436, 498) = 436, which is at least 120, so the column goes on the right.
        lado = Math.min(height - origenY - 8, width - 320 - 36);
        if (lado >= 120) {
            origenX = 12;
            colX = origenX + lado + 12;
            colY = origenY;
        } else {
            // Stacked layout: about 260 pixels are left under the plane for the buttons and the
            // summary. The plane never gets smaller than 64.
            lado = Math.max(64, Math.min(height - 260, width - 40));
            origenX = (width - lado) / 2;
            colX = width / 2 - 160;
            colY = origenY + lado + 6;
        }

        // Columna de control: confirmar la zona y elegir cuánto traer a la
        // escena. Todas las vueltas valen solo para esta partida, excepto
        // «Guardar opciones», que las escribe a disco.
        final int yBotones = colY;
        addRenderableWidget(conAyuda(net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.literal("Usar esta zona"), b -> confirmar())
                .bounds(colX, yBotones, 150, 20).build(),
                "Encierra la grabacion en el rectangulo marcado.\n"
                        + "Afuera no se graba nada: ni bloques, ni terreno lejano, ni DH.\n"
                        + "Recorta, nunca agranda: te deja subir el detalle sin arrastrar kilometros.\n"
                        + "No se guarda al cerrar el juego."));
        addRenderableWidget(conAyuda(net.minecraft.client.gui.components.Button.builder(
                net.minecraft.network.chat.Component.literal("Todo lo cargado"), b -> {
                    Seleccion.limpiar();
                    onClose();
                }).bounds(colX + 170, yBotones, 150, 20).build(),
                "Saca el recorte del mapa: vuelve a grabarse todo lo que entre\npor radio de detalle."));

        // Alcance vertical, en bloques por encima y por debajo del suelo del jugador.
        addRenderableWidget(conAyuda(new DeslizadorBloques(colX, yBotones + 24, 150, 20, "Alto",
                OpcionesGrabacion.arriba, 8, 128, v -> OpcionesGrabacion.arriba = v),
                "Bloques por ENCIMA del suelo donde estas.\n"
                        + "Subir: entran techos, copas de arboles y lo que vuela.\n"
                        + "Bajar: mas liviano, pero corta las copas y los techos."));
        addRenderableWidget(conAyuda(new DeslizadorBloques(colX + 170, yBotones + 24, 150, 20,
                "Hondo", OpcionesGrabacion.abajo, 4, 128, v -> OpcionesGrabacion.abajo = v),
                "Bloques por DEBAJO del suelo donde estas.\n"
                        + "Subir: entran cuevas, sotanos y el fondo de los lagos.\n"
                        + "Bajar: saca mucho peso sin que se note (abajo es piedra).\n"
                        + "Si queda corto, donde el terreno baja quedan agujeros."));
        // Radio de detalle en bloques reales; en el tope (512) vale todo lo cargado.
        addRenderableWidget(conAyuda(new DeslizadorBloques(colX, yBotones + 48, 320, 20, "Detalle (bloques reales)",
                OpcionesGrabacion.radioDetalle, 16, OpcionesGrabacion.DETALLE_TODO, v -> OpcionesGrabacion.radioDetalle = v,
                v -> v >= OpcionesGrabacion.DETALLE_TODO ? "Detalle: todo lo cargado (" + OpcionesGrabacion.todoLoCargado() + " bloques)"
                        : "Detalle (bloques reales): " + v + " bloques"),
                "Radio con bloques de VERDAD: textura real, arboles enteros, bloques de mods.\n"
                        + "Afuera va el terreno simplificado (si esta prendido, fila de abajo).\n"
                        + "Subir = calidad, y es lo que mas pesa (el costo va al cuadrado).\n"
                        + "Medido: 32 -> 275 secciones. 160 -> 2.205 y un archivo de 3 GB.\n"
                        + "Al tope: TODO lo que el juego tiene cargado (tu distancia de render).\n"
                        + "Tope de la toma: 6.000 secciones (welvezo.maxSecciones)."));
        // Terreno simplificado propio más allá del detalle.
        addRenderableWidget(conAyuda(net.minecraft.client.gui.components.Button.builder(textoLod(), b -> {
            OpcionesGrabacion.lodPropio = !OpcionesGrabacion.lodPropio;
            b.setMessage(textoLod());
        }).bounds(colX, yBotones + 72, 320, 20).build(),
                "Terreno de color liso, sin texturas, desde donde termina el Detalle\n"
                        + "hasta donde el juego tiene cargado el mundo. No es DH: es de WelveZo.\n"
                        + "Prendido: el horizonte no queda cortado.\n"
                        + "Apagado: la escena termina donde terminan los bloques reales;\n"
                        + "cuanto terreno con textura va lo decide el Detalle de arriba."));

        // Exportar o no Distant Horizons; solo se puede tocar si DH está instalado.
        final net.minecraft.client.gui.components.Button botonDh =
                net.minecraft.client.gui.components.Button.builder(textoDh(), b -> {
                    OpcionesGrabacion.incluirDh = !OpcionesGrabacion.incluirDh;
                    b.setMessage(textoDh());
                }).bounds(colX, yBotones + 96, 320, 20).build();
        // Without DH installed the switch is disabled, and its text says so.
        botonDh.active = WorldRecorder.dhInstalado();
        addRenderableWidget(conAyuda(botonDh,
                "Si la escena se lleva el terreno lejano de Distant Horizons.\n"
                        + "Prendido: horizonte de cientos de bloques, en calidad de LOD.\n"
                        + "Apagado: el horizonte termina en tus chunks cargados. Pesa mucho menos "
                        + "y libera la memoria que usa la captura de DH."));
        // Hasta qué radio el terreno de DH lleva textura en vez de color plano.
        addRenderableWidget(conAyuda(new DeslizadorBloques(colX, yBotones + 120, 320, 20,
                "Textura de DH hasta", OpcionesGrabacion.dhRadioTextura, 0, 1024,
                v -> OpcionesGrabacion.dhRadioTextura = v),
                "Hasta donde el terreno de DH lleva la TEXTURA del bloque en vez\n"
                        + "de un color plano.\n"
                        + "Subir: se ve el pasto y la piedra en vez de verde liso, y suma caras.\n"
                        + "En 0: todo DH con color plano, lo mas liviano.\n"
                        + "Medido: 320 -> 10 de 139 tiles con textura. 476 -> 61 de 255."));
        // Un botón por nivel de DH; cada uno prende o apaga su bit en dhNiveles.
        final int[] anchos = OpcionesGrabacion.ANCHOS_DH;
        // The 320-pixel row is split evenly among the levels. With 7 levels each button gets 45
        // pixels, 43 wide with a 2-pixel gap.
        final int ancho = 320 / anchos.length;
        for (int i = 0; i < anchos.length; i++) {
            // The index is copied into a final local so the lambda can capture it.
            final int bit = i;
            final net.minecraft.client.gui.components.Button nivel =
                    net.minecraft.client.gui.components.Button.builder(textoNivel(i), b -> {
                        // Xor flips only this level's bit and leaves the others as they were.
                        OpcionesGrabacion.dhNiveles ^= 1 << bit;
                        b.setMessage(textoNivel(bit));
                    }).bounds(colX + i * ancho, yBotones + 144, ancho - 2, 20).build();
            nivel.active = WorldRecorder.dhInstalado();
            addRenderableWidget(conAyuda(nivel, ayudaNivel(i)));
            botonesNivel.add(nivel);
        }
        // Guarda las opciones a disco; el tilde o la cruz del texto dicen si lo
        // guardado coincide con lo que se ve acá.
        guardarBoton = net.minecraft.client.gui.components.Button.builder(textoGuardar(), b -> {
            String error = OpcionesGrabacion.guardar();
            avisoGuardado = error == null ? "Guardado" : "No se pudo guardar: " + error;
            // The notice shows for 4 seconds. render compares against this time.
            avisoHasta = net.minecraft.Util.getMillis() + 4000L;
            b.setMessage(textoGuardar());
        }).bounds(colX, yBotones + 168, 320, 20).build();
        addRenderableWidget(conAyuda(guardarBoton,
                "Escribe estas opciones en config/welvezo2-grabacion.json.\n"
                        + "Sin apretarlo valen solo para esta partida.\n"
                        + "El tilde o la cruz dicen si lo que ves es lo que hay en disco.\n"
                        + "La zona del mapa no se guarda."));

        // Recuperar la selección de esta partida si la hay, para volver a verla
        // marcada y poder ajustarla; la primera vez se encuadra todo.
        Seleccion s = Seleccion.actual();
        // init runs again when the window is resized. vistaLista keeps a resize from resetting the
        // user's drag and view. Saved chunk bounds are widened to whole blocks: chunk 2 becomes
        // blocks 32 to 47.
        if (s != null && !vistaLista) {
            arrastreX0 = s.chunkMinX * 16; arrastreZ0 = s.chunkMinZ * 16;
            arrastreX1 = s.chunkMaxX * 16 + 15; arrastreZ1 = s.chunkMaxZ * 16 + 15;
            haySeleccion = true;
        }
        // The first framing has to wait until lado is known, because the zoom is derived from it.
        if (!vistaLista) { verTodo(); vistaLista = true; }
    }

    /** Encuadra el mapa fino, las regiones grandes de esta partida, lo que lleva la toma y la selección. */
    private void verTodo() {
        int[] l = mapa.limites();
        // Regiones grandes de esta partida.
        int[] grande = MapaGrande.limitesDeEstaPartida();
        if (grande != null) {
            l[0] = Math.min(l[0], grande[0]); l[1] = Math.min(l[1], grande[1]);
            l[2] = Math.max(l[2], grande[2]); l[3] = Math.max(l[3], grande[3]);
        }
        // También la zona que la toma YA tiene.
        for (long k : WorldRecorder.chunksDeLaToma()) {
            // The toma's chunk keys carry cx in the high 32 bits and cz in the low 32. The int
            // cast keeps just the low half.
            int cx = (int) (k >> 32), cz = (int) k;
            l[0] = Math.min(l[0], cx << 4); l[1] = Math.min(l[1], cz << 4);
            l[2] = Math.max(l[2], (cx << 4) + 16); l[3] = Math.max(l[3], (cz << 4) + 16);
        }
        // Y la selección marcada.
        if (haySeleccion) {
            l[0] = Math.min(l[0], Math.min(arrastreX0, arrastreX1));
            l[1] = Math.min(l[1], Math.min(arrastreZ0, arrastreZ1));
            // Drag corners are inclusive block coordinates while limites are exclusive ends, hence
            // the +1. Without it, a one-block selection would have zero width.
            l[2] = Math.max(l[2], Math.max(arrastreX0, arrastreX1) + 1);
            l[3] = Math.max(l[3], Math.max(arrastreZ0, arrastreZ1) + 1);
        }
        // Margen del 4 % sobre el lado más largo.
        centroX = (l[0] + l[2]) / 2.0;
        centroZ = (l[1] + l[3]) / 2.0;
        // The longer side plus 4 % is fitted into the square. For example, 1280 blocks across with
        // lado = 400 gives 1280 × 1.04 / 400 ≈ 3.33 blocks per pixel. The 0.25 floor keeps an
        // empty or single-point extent from zooming in without end.
        bloquesPorPixelPantalla = Math.max(0.25, Math.max(l[2] - l[0], l[3] - l[1]) * 1.04 / lado);
    }

    // Demora antes de mostrar la ayuda de un control.
    private static final java.time.Duration ESPERA_AYUDA = java.time.Duration.ofSeconds(2);

    /** Le cuelga la fichita de ayuda al widget y lo devuelve para encadenar. */
    private <T extends net.minecraft.client.gui.components.AbstractWidget> T conAyuda(T control, String ayuda) {
        control.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                net.minecraft.network.chat.Component.literal(ayuda)));
        control.setTooltipDelay(ESPERA_AYUDA);
        return control;
    }

    private static net.minecraft.network.chat.Component textoLod() {
        return net.minecraft.network.chat.Component.literal(OpcionesGrabacion.lodPropio
                ? "Terreno simplificado mas alla del detalle: SI"
                : "Terreno simplificado: NO (solo bloques reales)");
    }

    private static net.minecraft.network.chat.Component textoDh() {
        if (!WorldRecorder.dhInstalado()) {
            return net.minecraft.network.chat.Component.literal("Distant Horizons: no esta instalado");
        }
        return net.minecraft.network.chat.Component.literal(OpcionesGrabacion.incluirDh
                ? "Distant Horizons: SE EXPORTA el terreno lejano"
                : "Distant Horizons: NO se exporta (escena mas liviana)");
    }

    private static net.minecraft.network.chat.Component textoNivel(int bit) {
        int a = OpcionesGrabacion.ANCHOS_DH[bit];
        boolean va = (OpcionesGrabacion.dhNiveles >> bit & 1) != 0;
        boolean ultimo = bit == OpcionesGrabacion.ANCHOS_DH.length - 1;
        // The last level has no upper width, so it is shown as "a+" instead of "axa".
        return net.minecraft.network.chat.Component.literal(
                a + (ultimo ? "+" : "x" + a) + (va ? " ✔" : " ✖"));
    }

    /** Texto de ayuda de cada botón de nivel de DH. */
    private static String ayudaNivel(int bit) {
        int a = OpcionesGrabacion.ANCHOS_DH[bit];
        boolean ultimo = bit == OpcionesGrabacion.ANCHOS_DH.length - 1;
        String cual = ultimo ? "columnas de " + a + " bloques de ancho y todo lo mas grueso"
                : "columnas de " + a + "x" + a + " bloques";
        String donde = a <= 2
                ? "Las CERCANAS, con mas detalle, y las unicas que se texturizan bien. "
                        + "Apagarlas deja el terreno como manchas de color."
                : a <= 8
                        ? "Distancia media: el relieve todavia se reconoce."
                        : "El horizonte lejano. Apagarlas acorta la vista y aliviana mucho.";
        return "Terreno de DH en " + cual + ".\n" + donde
                + "\nTilde: ese nivel va a la escena. Cruz: se descarta."
                + (ultimo ? "\nApagado no se escapa ninguna columna gruesa." : "");
    }

    /** El tilde o la cruz: si EN DISCO está lo que se ve acá. */
    private static net.minecraft.network.chat.Component textoGuardar() {
        return net.minecraft.network.chat.Component.literal(OpcionesGrabacion.guardado()
                ? "Opciones guardadas \u2714 \u2014 valen para las proximas partidas"
                : "Guardar opciones \u2716 \u2014 ahora valen solo para esta partida");
    }

    private void confirmar() {
        // Without a drag, "Usar esta zona" does nothing.
        if (!haySeleccion) return;
        int[] c = chunksSeleccionados();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no loaded level nothing is fixed and the screen stays open.
        if (mc.level == null) return;
        Seleccion sel = new Seleccion(Seleccion.nombreDimension(mc.level),
                c[0], c[1], c[2], c[3]);
        Seleccion.fijar(sel);
        if (mc.player != null) {
            mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Zona a grabar: " + sel + "; alto " + OpcionesGrabacion.arriba
                            + ", hondo " + OpcionesGrabacion.abajo
                            + (WorldRecorder.dhInstalado() ? (OpcionesGrabacion.incluirDh
                                    ? "; con Distant Horizons" : "; sin Distant Horizons") : "")), false);
        }
        onClose();
    }

    @Override
    public void onClose() {
        // The map's resources are released once and the field is cleared, so a second close does
        // not release them again.
        if (mapa != null) { mapa.cerrar(); mapa = null; }
        super.onClose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (dentro(mx, my)) {
            if (boton == 0) {
                arrastrando = true; haySeleccion = true;
                // Both corners start on the clicked block, so a click without dragging selects one
                // block, which rounds out to one chunk.
                arrastreX0 = arrastreX1 = aMundoX(mx);
                arrastreZ0 = arrastreZ1 = aMundoZ(my);
                return true;
            }
            if (boton == 1) { paneando = true; return true; }
            if (boton == 2) { verTodo(); return true; }
        }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int boton, double dx, double dy) {
        if (arrastrando) {
            // The moving corner is clamped to the last pixel inside the plane, so dragging past
            // the edge stops the selection there.
            arrastreX1 = aMundoX(Math.max(origenX, Math.min(origenX + lado - 1, mx)));
            arrastreZ1 = aMundoZ(Math.max(origenY, Math.min(origenY + lado - 1, my)));
            return true;
        }
        if (paneando) {
            centroX -= dx * bloquesPorPixelPantalla;
            centroZ -= dy * bloquesPorPixelPantalla;
            return true;
        }
        return super.mouseDragged(mx, my, boton, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int boton) {
        // Any button release ends both the drag and the pan.
        arrastrando = false; paneando = false;
        return super.mouseReleased(mx, my, boton);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        if (dentro(mx, my) && deltaY != 0) {
            // Mantener bajo el cursor el punto del mundo que estaba ahí.
            double wx = centroX + (mx - medioX()) * bloquesPorPixelPantalla;
            double wz = centroZ + (my - medioY()) * bloquesPorPixelPantalla;
            // Rueda arriba acerca: menos bloques por píxel.
            double f = deltaY > 0 ? 0.8 : 1.25;
            // Entre 0,125 bloques por píxel (8 píxeles por bloque) y 256.
            bloquesPorPixelPantalla = Math.max(0.125, Math.min(256.0, bloquesPorPixelPantalla * f));
            centroX = wx - (mx - medioX()) * bloquesPorPixelPantalla;
            centroZ = wz - (my - medioY()) * bloquesPorPixelPantalla;
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    private boolean dentro(double mx, double my) {
        return mx >= origenX && mx < origenX + lado && my >= origenY && my < origenY + lado;
    }

    private double medioX() { return origenX + lado / 2.0; }
    private double medioY() { return origenY + lado / 2.0; }
    private int aMundoX(double mx) { return (int) Math.floor(centroX + (mx - medioX()) * bloquesPorPixelPantalla); }
    private int aMundoZ(double my) { return (int) Math.floor(centroZ + (my - medioY()) * bloquesPorPixelPantalla); }
    private int aPantallaX(double x) { return (int) Math.floor(medioX() + (x - centroX) / bloquesPorPixelPantalla); }
    private int aPantallaY(double z) { return (int) Math.floor(medioY() + (z - centroZ) / bloquesPorPixelPantalla); }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float parcial) {
        // El texto del botón se actualiza antes de dibujar, aunque no haya mapa.
        if (guardarBoton != null) guardarBoton.setMessage(textoGuardar());
        super.render(g, mx, my, parcial);
        // After onClose the map is null. A frame that still arrives draws only the widgets.
        if (mapa == null) return;

        // El aviso de «Guardar opciones» se queda unos segundos y se apaga solo.
        if (avisoGuardado != null && net.minecraft.Util.getMillis() < avisoHasta) {
            g.drawCenteredString(font, avisoGuardado, width / 2, height - 12,
                    avisoGuardado.startsWith("Guardado") ? 0x60E060 : 0xFF6060);
        }

        // Todo lo del plano se recorta al cuadro para que no se salga.
        g.enableScissor(origenX, origenY, origenX + lado, origenY + lado);
        g.fill(origenX, origenY, origenX + lado, origenY + lado, 0xFF0C0C10);

        // Debajo, las regiones grandes visibles, de 512 bloques cada una;
        // encima, la textura del mapa fino.
        for (MapaGrande.Region r : MapaGrande.visibles(aMundoX(origenX), aMundoZ(origenY),
                aMundoX(origenX + lado), aMundoZ(origenY + lado), 4)) {
            int rx0 = aPantallaX(r.rx * (double) MapaGrande.LADO_REGION), rz0 = aPantallaY(r.rz * (double) MapaGrande.LADO_REGION);
            int rx1 = aPantallaX((r.rx + 1) * (double) MapaGrande.LADO_REGION), rz1 = aPantallaY((r.rz + 1) * (double) MapaGrande.LADO_REGION);
            // This skips regions that round to less than one pixel at extreme zoom-out.
            if (rx1 <= rx0 || rz1 <= rz0) continue;
            g.blit(r.id, rx0, rz0, rx1 - rx0, rz1 - rz0, 0, 0, MapaGrande.PIXELES, MapaGrande.PIXELES, MapaGrande.PIXELES, MapaGrande.PIXELES);
        }
        int tx0 = aPantallaX(mapa.x0), tz0 = aPantallaY(mapa.z0);
        int tx1 = aPantallaX(mapa.x0 + (double) mapa.ancho * mapa.bloquesPorPixel);
        int tz1 = aPantallaY(mapa.z0 + (double) mapa.alto * mapa.bloquesPorPixel);
        if (tx1 > tx0 && tz1 > tz0) {
            g.blit(mapa.textura(), tx0, tz0, tx1 - tx0, tz1 - tz0, 0, 0, mapa.ancho, mapa.alto,
                    mapa.ancho, mapa.alto);
        }

        int[] porNivel = dibujarDh(g);
        dibujarToma(g);
        dibujarChunks(g);

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

        // Marca del jugador.
        if (mc.player != null) {
            int jx = aPantallaX(mc.player.getX());
            int jz = aPantallaY(mc.player.getZ());
            g.fill(jx - 2, jz - 2, jx + 2, jz + 2, 0xFFFF3030);
        }

        int[] c = null;
        if (haySeleccion) {
            c = chunksSeleccionados();
            int px0 = aPantallaX(c[0] * 16), py0 = aPantallaY(c[1] * 16);
            // At least one pixel wide and tall, so a tiny selection stays visible.
            int px1 = Math.max(px0 + 1, aPantallaX((c[2] + 1) * 16));
            int py1 = Math.max(py0 + 1, aPantallaY((c[3] + 1) * 16));
            g.fill(px0, py0, px1, py1, 0x2055AAFF);
            g.renderOutline(px0, py0, px1 - px0, py1 - py0, 0xFF55AAFF);
        }
        g.disableScissor();
        g.renderOutline(origenX - 1, origenY - 1, lado + 2, lado + 2, 0xFF808080);

        // Barra de color bajo cada nivel: plena si se exporta, tenue si no.
        for (int i = 0; i < botonesNivel.size(); i++) {
            net.minecraft.client.gui.components.Button b = botonesNivel.get(i);
            boolean va = (OpcionesGrabacion.dhNiveles >> i & 1) != 0;
            g.fill(b.getX(), b.getY() + b.getHeight(), b.getX() + b.getWidth(),
                    b.getY() + b.getHeight() + 2, (va ? 0xFF000000 : 0x50000000) | COLOR_NIVEL[i]);
        }

        // Resumen de la zona, debajo de los botones.
        int medio = colX + 160, y = colY + 196;
        if (c != null) {
            int jugador = contar(c);
            g.drawCenteredString(font, jugador + " chunks tuyos \u00b7 "
                            + ((c[2] - c[0] + 1) * 16) + "x" + ((c[3] - c[1] + 1) * 16) + " bloques \u00b7 " + peso(jugador),
                    medio, y, 0xFFFFFF);
        } else {
            g.drawCenteredString(font, "Arrastra en el mapa para marcar la zona", medio, y, 0xAAAAAA);
        }
        y = dibujarCuentaDh(g, porNivel, medio, y + 14);
        // Aviso si el detalle pide más de lo que el juego tiene cargado.
        int cargado = mc.options.getEffectiveRenderDistance() * 16;
        // The top slider value means "everything loaded", so it never triggers the warning. Only
        // real radii beyond render distance × 16 do.
        if (OpcionesGrabacion.radioDetalle > cargado && OpcionesGrabacion.radioDetalle < OpcionesGrabacion.DETALLE_TODO) {
            g.drawCenteredString(font, "Ojo: detalle " + OpcionesGrabacion.radioDetalle + " > " + cargado
                    + " cargados (distancia de render)", medio, y, 0xFFC040);
        }

        g.drawCenteredString(font, title, width / 2, 4, 0xFFFFFF);
        g.drawCenteredString(font, "verde: cargado ahora \u00b7 azul: lo que la toma lleva"
                + " \u00b7 DH por nivel, fuerte = se exporta", width / 2, 14, 0x9090A0);
        g.drawString(font, "rueda: zoom \u00b7 der: mover \u00b7 clic rueda: ver todo",
                origenX, origenY - 10, 0x707080);
    }

    /**
     * Dibuja los tiles de DH y devuelve cuántas secciones de cada nivel se exportan.
     *
     * <p>Cada tile va tenue con el color de su nivel; si se exporta, la parte
     * dentro de la selección va más fuerte y, si es bastante grande, con contorno.
     */
    private int[] dibujarDh(net.minecraft.client.gui.GuiGraphics g) {
        int[] cuenta = new int[COLOR_NIVEL.length];
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // El horizonte de DH se mide desde el jugador; sin jugador, desde el
        // centro de la vista.
        double jx = mc.player != null ? mc.player.getX() : centroX;
        double jz = mc.player != null ? mc.player.getZ() : centroZ;
        boolean conDh = OpcionesGrabacion.incluirDh;

        int[] c = haySeleccion ? chunksSeleccionados() : null;

        // Qué secciones se exportan; se recalcula solo cuando cambia la clave.
        calcularEfectivas(jx, jz, c);

        for (SeccionDh t : mapa.tilesDh()) {
            // The level is the number of trailing zero bits of the column width: 1 → 0, 2 → 1, 8 →
            // 3. max(1, …) keeps a width of 0 from giving 32. Anything past the last color shares
            // the last level.
            int nivel = Math.min(Integer.numberOfTrailingZeros(Math.max(1, t.columna())),
                    COLOR_NIVEL.length - 1);
            int color = COLOR_NIVEL[nivel];

            // La parte del tile que cae dentro de la selección.
            int ix0 = t.x0(), iz0 = t.z0();
            int ix1 = t.x0() + t.ancho(), iz1 = t.z0() + t.ancho();
            if (c != null) {
                ix0 = Math.max(ix0, c[0] * 16); iz0 = Math.max(iz0, c[1] * 16);
                ix1 = Math.min(ix1, (c[2] + 1) * 16); iz1 = Math.min(iz1, (c[3] + 1) * 16);
            }
            // Se cuenta y se resalta solo lo que está en el conjunto calculado.
            boolean va = conDh && efectivas.contains(t);
            // Counting happens before the off-screen cull below, so the summary includes exported
            // tiles outside the visible square.
            if (va) cuenta[nivel]++;

            int px0 = aPantallaX(t.x0()), py0 = aPantallaY(t.z0());
            int px1 = Math.max(px0 + 1, aPantallaX(t.x0() + t.ancho()));
            int py1 = Math.max(py0 + 1, aPantallaY(t.z0() + t.ancho()));
            // Tiles entirely outside the square are not drawn. They were already counted above.
            if (px1 <= origenX || py1 <= origenY || px0 >= origenX + lado || py0 >= origenY + lado) {
                continue;
            }
            g.fill(px0, py0, px1, py1, 0x18000000 | color);
            if (va && ix0 < ix1 && iz0 < iz1) {
                int qx0 = aPantallaX(ix0), qy0 = aPantallaY(iz0);
                int qx1 = Math.max(qx0 + 1, aPantallaX(ix1));
                int qy1 = Math.max(qy0 + 1, aPantallaY(iz1));
                g.fill(qx0, qy0, qx1, qy1, 0x48000000 | color);
                // Contorno solo si el recuadro tiene tamaño para verse.
                if (qx1 - qx0 >= 4 && qy1 - qy0 >= 4) {
                    g.renderOutline(qx0, qy0, qx1 - qx0, qy1 - qy0, 0xC0000000 | color);
                }
            }
        }
        return cuenta;
    }

    /**
     * Calcula qué secciones de DH se exportan con las opciones, la selección y
     * la posición del jugador actuales. Si está la propiedad
     * <b>welvezo.mapa.dhJson</b>, vuelca todas las secciones a ese archivo.
     */
    private void calcularEfectivas(double jx, double jz, int[] c) {
        // The key covers the DH switch, the level bits, the selected chunk rectangle and the
        // player's chunk. Walking inside one chunk does not trigger a recompute. Floor before the
        // shift keeps negatives right: jx = -0.5 gives chunk -1, not 0.
        String clave = OpcionesGrabacion.incluirDh + "/" + OpcionesGrabacion.dhNiveles
                + "/" + (c == null ? "-" : (c[0] + "," + c[1] + "," + c[2] + "," + c[3]))
                + "/" + ((int) Math.floor(jx) >> 4) + "," + ((int) Math.floor(jz) >> 4);
        if (clave.equals(claveEfectivas)) return;
        // The key is stored before the work, so the same inputs are not computed twice even when
        // the set ends up empty.
        claveEfectivas = clave;

        // Primer paso: de los niveles incluidos, la columna más fina que cubre
        // cada celda de 64 bloques, y los tiles dentro del horizonte de DH.
        java.util.List<SeccionDh> van = new java.util.ArrayList<>();
        java.util.Map<Long, Integer> fina = new java.util.HashMap<>();
        for (SeccionDh t : mapa.tilesDh()) {
            // With DH off or the level excluded, the tile neither claims cells nor enters the
            // candidate list, so the result is empty.
            if (!OpcionesGrabacion.incluirDh || !OpcionesGrabacion.dhIncluye(t.columna())) continue;
            for (int x = t.x0() >> 6; x < (t.x0() + t.ancho()) >> 6; x++) {
                for (int z = t.z0() >> 6; z < (t.z0() + t.ancho()) >> 6; z++) {
                    // Packs the cell into one long, with X in the high 32 bits and Z in the low
                    // 32. Z is masked so a negative Z does not fill the high half with ones.
                    // Merging with min keeps, for each cell, the smallest included column width.
                    fina.merge(((long) x << 32) ^ (z & 0xFFFFFFFFL), t.columna(), Math::min);
                }
            }
            double dx = Math.max(0, Math.max(t.x0() - jx, jx - (t.x0() + t.ancho())));
            double dz = Math.max(0, Math.max(t.z0() - jz, jz - (t.z0() + t.ancho())));
            // This is the distance from the player to the nearest point of the tile, 0 when the
            // player stands inside it. For example, x0 = 100, ancho = 64 and jx = 50 give dx = 50.
            if (Math.hypot(dx, dz) <= WorldRecorder.HORIZONTE_DH) van.add(t);
        }
        // Segundo paso: un tile va si alguna de sus celdas cae en la selección
        // y no la cubre un nivel más fino.
        java.util.Set<SeccionDh> out = java.util.Collections.newSetFromMap(
                new java.util.IdentityHashMap<>());
        sig:
        for (SeccionDh t : van) {
            // Primero el rectángulo del tile contra la selección, después celda por celda.
            if (c != null && (((t.x0() + t.ancho() - 1) >> 4 < c[0]) || (t.x0() >> 4 > c[2])
                    || ((t.z0() + t.ancho() - 1) >> 4 < c[1]) || (t.z0() >> 4 > c[3]))) continue;
            for (long k : t.celdas()) {
                int kx = (int) (k >> 32), kz = (int) k;
                // The bit-and binds tighter than the xor, so this is the same key as in the first
                // pass: high half the cell X, low half the masked cell Z. The shift by 2 turns a
                // chunk into a 64-block cell (4 chunks × 16 = 64). So a chunk at kx = -5 falls in
                // cell -2.
                Integer f = fina.get(((long) (kx >> 2) << 32) ^ (kz >> 2) & 0xFFFFFFFFL);
                // A cell is left to this tile only when no included tile with a finer column
                // covers it. Equal widths do not block each other, so the tile that holds the
                // minimum still counts.
                if (f != null && f < t.columna()) continue;
                if (c != null && (kx < c[0] || kx > c[2] || kz < c[1] || kz > c[3])) continue;
                out.add(t);
                // One qualifying cell is enough, so the loop jumps to the next tile instead of
                // checking the rest.
                continue sig;
            }
        }
        efectivas = out;

        // Volcado opcional: x0, z0, ancho, columna, si se exporta y cantidad de celdas.
        String volcado = System.getProperty("welvezo.mapa.dhJson");
        if (volcado != null) {
            StringBuilder j = new StringBuilder("[");
            for (SeccionDh t : mapa.tilesDh()) {
                // "[" is already there, so a length over 1 means a previous element and needs a
                // comma.
                j.append(j.length() > 1 ? "," : "").append('[')
                        .append(t.x0()).append(',').append(t.z0()).append(',').append(t.ancho()).append(',')
                        .append(t.columna()).append(',').append(out.contains(t) ? 1 : 0).append(',')
                        .append(t.celdas().length).append(']');
            }
            try {
                // This runs on every recompute, so the file always matches the latest set.
                java.nio.file.Files.writeString(java.nio.file.Path.of(volcado), j.append(']'));
            } catch (java.io.IOException e) {
                dev.welvezo.WelveZo.LOG.warn("no se pudo volcar las secciones de DH del mapa", e);
            }
        }
    }

    /** Cuenta de DH con el desglose por nivel que se va a exportar. */
    private int dibujarCuentaDh(net.minecraft.client.gui.GuiGraphics g, int[] porNivel, int medio, int y) {
        if (!WorldRecorder.dhInstalado()) return y;
        if (!OpcionesGrabacion.incluirDh) {
            g.drawCenteredString(font, "DH apagado: no se exporta nada de DH", medio, y, 0xAAAAAA);
            return y + 14;
        }
        int total = 0;
        for (int n : porNivel) total += n;
        g.drawCenteredString(font, total == 0 ? "DH que se exporta: nada"
                : "DH que se exporta: " + total + " secciones", medio, y, 0xFFFFFF);
        if (total == 0) return y + 14;
        // Desglose por nivel, cada uno en su color.
        net.minecraft.network.chat.MutableComponent linea = net.minecraft.network.chat.Component.empty();
        boolean primero = true;
        for (int i = 0; i < porNivel.length; i++) {
            if (porNivel[i] == 0) continue;
            int a = OpcionesGrabacion.ANCHOS_DH[i];
            String nombre = i == porNivel.length - 1 ? a + "+" : a + "x" + a;
            int col = COLOR_NIVEL[i];
            linea.append(net.minecraft.network.chat.Component.literal((primero ? "" : " \u00b7 ") + nombre + " " + porNivel[i])
                    .withStyle(st -> st.withColor(col)));
            primero = false;
        }
        g.drawCenteredString(font, linea, medio, y + 12, 0xFFFFFF);
        return y + 28;
    }

    /** Chunks que ya lleva la toma; la lista se relee del grabador cada segundo. */
    private void dibujarToma(net.minecraft.client.gui.GuiGraphics g) {
        long ahora = net.minecraft.Util.getMillis();
        // Asking the recorder for its chunks costs something, so this happens at most once a
        // second and frames in between reuse the last set.
        if (ahora - tomaLeida > 1000) {
            tomaLeida = ahora;
            chunksToma = WorldRecorder.chunksDeLaToma();
        }
        for (long k : chunksToma) {
            int cx = (int) (k >> 32), cz = (int) k;
            int px0 = aPantallaX(cx * 16), py0 = aPantallaY(cz * 16);
            int px1 = Math.max(px0 + 1, aPantallaX(cx * 16 + 16));
            int py1 = Math.max(py0 + 1, aPantallaY(cz * 16 + 16));
            if (px1 <= origenX || py1 <= origenY || px0 >= origenX + lado || py0 >= origenY + lado) {
                continue;
            }
            g.fill(px0, py0, px1, py1, 0x604080FF);
        }
    }

    /** Contorno de la zona con datos en el mapa fino. */
    private void dibujarChunks(net.minecraft.client.gui.GuiGraphics g) {
        int cx0 = mapa.x0 >> 4;
        int cz0 = mapa.z0 >> 4;
        // The end bound is inclusive in the loops below, so the chunk that holds the map's far
        // edge is checked as well.
        int cx1 = (mapa.x0 + mapa.ancho * mapa.bloquesPorPixel) >> 4;
        int cz1 = (mapa.z0 + mapa.alto * mapa.bloquesPorPixel) >> 4;
        int verde = 0xFF30D030;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                if (!mapa.hayDatos(cx, cz)) continue;
                int px0 = aPantallaX(cx * 16);
                int py0 = aPantallaY(cz * 16);
                int px1 = Math.max(px0 + 1, aPantallaX(cx * 16 + 16));
                int py1 = Math.max(py0 + 1, aPantallaY(cz * 16 + 16));
                if (px1 <= origenX || py1 <= origenY || px0 >= origenX + lado || py0 >= origenY + lado) {
                    continue;
                }
                // Solo se traza el lado que da a un chunk sin datos.
                if (!mapa.hayDatos(cx - 1, cz)) g.fill(px0, py0, px0 + 1, py1, verde);
                if (!mapa.hayDatos(cx + 1, cz)) g.fill(px1 - 1, py0, px1, py1, verde);
                if (!mapa.hayDatos(cx, cz - 1)) g.fill(px0, py0, px1, py0 + 1, verde);
                if (!mapa.hayDatos(cx, cz + 1)) g.fill(px0, py1 - 1, px1, py1, verde);
            }
        }
    }

    private int contar(int[] c) {
        int jugador = 0;
        for (int cx = c[0]; cx <= c[2]; cx++)
            for (int cz = c[1]; cz <= c[3]; cz++)
                if (mapa.hayDatos(cx, cz)) jugador++;
        return jugador;
    }

    private static String peso(int chunks) {
        // These thresholds count chunks with data: 400 or more is heavy, 150 or more is medium.
        return chunks >= 400 ? "pesado" : chunks >= 150 ? "medio" : "liviano";
    }

    /** Rectángulo de chunks de la selección, ordenado. */
    private int[] chunksSeleccionados() {
        // Corners are ordered and then shifted, which is floor division for negatives too: block
        // -1 is chunk -1. The result is {minX, minZ, maxX, maxZ} in chunks, inclusive.
        return new int[]{Math.min(arrastreX0, arrastreX1) >> 4, Math.min(arrastreZ0, arrastreZ1) >> 4,
                Math.max(arrastreX0, arrastreX1) >> 4, Math.max(arrastreZ0, arrastreZ1) >> 4};
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen, so the toma keeps growing while it is open.
        return false;
    }

    // ── Control de un número de bloques ──────────────────────────────────

    /**
     * Deslizador de un número entero de bloques entre min y max; el valor
     * interno de la clase del juego va de 0 a 1.
     */
    private static final class DeslizadorBloques extends net.minecraft.client.gui.components.AbstractSliderButton {

        private final String etiqueta;
        private final int min;
        private final int max;
        private final java.util.function.IntConsumer alCambiar;
        private final java.util.function.IntFunction<String> texto;

        DeslizadorBloques(int x, int y, int ancho, int alto, String etiqueta, int valor,
                int min, int max, java.util.function.IntConsumer alCambiar) {
            this(x, y, ancho, alto, etiqueta, valor, min, max, alCambiar, null);
        }

        DeslizadorBloques(int x, int y, int ancho, int alto, String etiqueta, int valor,
                int min, int max, java.util.function.IntConsumer alCambiar,
                java.util.function.IntFunction<String> texto) {
            super(x, y, ancho, alto, net.minecraft.network.chat.Component.empty(),
                    (double) (Math.min(valor, max) - min) / (max - min));
            this.etiqueta = etiqueta;
            this.min = min;
            this.max = max;
            this.alCambiar = alCambiar;
            this.texto = texto;
            updateMessage();
        }

        private int valor() {
            // This rounds to the nearest whole block, so the ends give min and max exactly.
            return (int) Math.round(min + value * (max - min));
        }

        @Override
        protected void updateMessage() {
            setMessage(net.minecraft.network.chat.Component.literal(
                    texto != null ? texto.apply(valor()) : etiqueta + ": " + valor() + " bloques"));
        }

        @Override
        protected void applyValue() {
            // Every move writes straight into OpcionesGrabacion, valid for this session only. Only
            // "Guardar opciones" writes to disk.
            alCambiar.accept(valor());
        }
    }
}
