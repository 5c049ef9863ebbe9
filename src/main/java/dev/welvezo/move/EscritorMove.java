package dev.welvezo.move;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Escribe la cosecha de un movimiento en un archivo gzip: una cabecera y
 * despues registros con etiqueta, agrupados por tick.
 *
 * Las posiciones de las entidades se vuelcan restadas a su origen, en floats.
 */
public final class EscritorMove implements AutoCloseable {

    public static final int MAGIA = 0x4D4F5645; // "MOVE" en ascii
    public static final int VERSION = 2;

    // etiquetas de registro
    public static final byte FIN = 0;
    public static final byte ALTA = 1;
    public static final byte BAJA = 2;
    public static final byte MUESTRA = 3;
    public static final byte META = 4;
    public static final byte GOLPE = 5;
    public static final byte EVENTO = 6;
    public static final byte MONTURA = 7;
    public static final byte EQUIPO = 8;
    public static final byte CANAL = 9; // paquete de un mod aparte, crudo
    public static final byte VELOCIDAD = 10;
    public static final byte TICK = 16; // separador con reloj: los registros van despues
    /** Estado de un bloque: posicion + id y propiedades del estado. */
    public static final byte BLOQUE = 17;
    /** Datos de luz de un chunk. */
    public static final byte LUZ = 18;
    /** Nbt de un bloque. */
    public static final byte DATOS_BLOQUE = 19;
    /** Evento de bloque de vanilla. */
    public static final byte EVENTO_BLOQUE = 20;
    /** La hora del dia y el tiempo de juego. */
    public static final byte HORA = 21;
    /** Estado climatico global como un cambio de evento. */
    public static final byte CLIMA = 22;

    // tipos de dato de la metadata
    public static final byte V_BYTE = 0;
    public static final byte V_INT = 1;
    public static final byte V_FLOAT = 2;
    public static final byte V_BOOL = 3;
    public static final byte V_TEXTO = 4;
    public static final byte V_POSE = 5;
    public static final byte V_OTRO = 6;

    private final Path archivo;
    private final DataOutputStream out;
    private final double ox;
    private final double oy;
    private final double oz;

    // tick pendiente: se emite antes de los registros cuando hay alguno
    private int tickEscrito = -1;
    private long registros;
    private long muestras;

    /**
     * tickPendiente starts at 0 and tickEscrito at -1. So the first record always gets a TICK,
     * which is tick 0 with time 0 if enTick was never called.
     */
    private int tickPendiente;
    private long tiempoPendiente;

    public EscritorMove(Path archivo, String dimension, double ox, double oy, double oz) throws IOException {
        this.archivo = archivo;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        Files.createDirectories(archivo.getParent());
        OutputStream base = Files.newOutputStream(archivo);
        // Both the gzip stream and the file stream buffer 64 KiB.
        this.out = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(base, 1 << 16), 1 << 16));
        // Header order is magic, version, creation time in ms, dimension, then the origin as three
        // doubles. Readers must read in this order.
        out.writeInt(MAGIA);
        out.writeInt(VERSION);
        out.writeLong(System.currentTimeMillis());
        out.writeUTF(dimension);
        out.writeDouble(ox);
        out.writeDouble(oy);
        out.writeDouble(oz);
    }

    public Path archivo() { return archivo; }
    public long registros() { return registros; }
    public long muestras() { return muestras; }

    /** Marca el comienzo de un tick; sale como TICK antes de su primer registro. */
    public void enTick(int tick, long tiempoDeJuego) {
        tickPendiente = tick;
        tiempoPendiente = tiempoDeJuego;
    }

    private void cabecera(byte etiqueta) throws IOException {
        // A TICK is written only when a record follows. Ticks with no records leave nothing in the
        // file, and going back to an earlier tick number writes TICK again.
        if (tickPendiente != tickEscrito) {
            out.writeByte(TICK);
            out.writeInt(tickPendiente);
            out.writeLong(tiempoPendiente);
            tickEscrito = tickPendiente;
            // registros counts TICK separators as well as tagged records.
            registros++;
        }
        out.writeByte(etiqueta);
        registros++;
    }

    // las posiciones salen ya restadas al origen, en float: son numeros chicos
    private float rx(double v) { return (float) (v - ox); }
    private float ry(double v) { return (float) (v - oy); }
    private float rz(double v) { return (float) (v - oz); }

    /** Una entidad aparecio. */
    public void alta(EstadoEntidad e) throws IOException {
        cabecera(ALTA);
        out.writeInt(e.id);
        // A missing uuid is written as two zero longs so the record keeps its fixed layout.
        UUID u = e.uuid != null ? e.uuid : new UUID(0L, 0L);
        out.writeLong(u.getMostSignificantBits());
        out.writeLong(u.getLeastSignificantBits());
        out.writeUTF(e.tipo);
        // el perfil: pasos de interpolacion, banderas (viva, altura) y variante
        out.writeByte(e.perfil.pasosLerp());
        // Flags are bit value 1 for alive and 2 for includes height. Both set gives 3.
        out.writeByte((e.perfil.viva() ? 1 : 0) | (e.perfil.incluyeAltura() ? 2 : 0));
        out.writeByte(e.perfil.variante());
        // Example: world x 30000123.25 with origin 30000000 is written as 123.25 exactly. As a
        // float, the absolute coordinate would round to a multiple of 2.
        out.writeFloat(rx(e.x));
        out.writeFloat(ry(e.y));
        out.writeFloat(rz(e.z));
        out.writeFloat(e.yRot);
        out.writeFloat(e.xRot);
        out.writeFloat(e.yHeadRot);
    }

    public void baja(int eid) throws IOException {
        cabecera(BAJA);
        out.writeInt(eid);
    }

    /** Un tick de vida de una entidad a puro numero. */
    public void muestra(EstadoEntidad e) throws IOException {
        cabecera(MUESTRA);
        out.writeInt(e.id);
        out.writeFloat(rx(e.x));
        out.writeFloat(ry(e.y));
        out.writeFloat(rz(e.z));
        out.writeFloat(e.yRot);
        out.writeFloat(e.xRot);
        out.writeFloat(e.yHeadRot);
        // la pose de caminata
        out.writeFloat(e.caminata.position());
        out.writeFloat(e.caminata.speed());
        // Only MUESTRA records count toward muestras.
        muestras++;
    }

    // metadata: el tipo de dato va antes del valor
    public void metaByte(int eid, int indice, byte v) throws IOException {
        cabecera(META);
        out.writeInt(eid);
        out.writeInt(indice);
        out.writeByte(V_BYTE);
        out.writeByte(v);
    }

    public void metaInt(int eid, int indice, int v) throws IOException {
        cabecera(META);
        out.writeInt(eid);
        out.writeInt(indice);
        out.writeByte(V_INT);
        out.writeInt(v);
    }

    public void metaFloat(int eid, int indice, float v) throws IOException {
        cabecera(META);
        out.writeInt(eid);
        out.writeInt(indice);
        out.writeByte(V_FLOAT);
        out.writeFloat(v);
    }

    public void metaBool(int eid, int indice, boolean v) throws IOException {
        cabecera(META);
        out.writeInt(eid);
        out.writeInt(indice);
        out.writeByte(V_BOOL);
        out.writeBoolean(v);
    }

    public void metaTexto(int eid, int indice, byte tipo, String v) throws IOException {
        cabecera(META);
        out.writeInt(eid);
        out.writeInt(indice);
        // The type byte is whatever the caller passes, not V_TEXTO.
        out.writeByte(tipo);
        out.writeUTF(recortar(v));
    }

    public void metaPose(int eid, int indice, int ordinal) throws IOException {
        cabecera(META);
        out.writeInt(eid);
        out.writeInt(indice);
        out.writeByte(V_POSE);
        out.writeByte(ordinal);
    }

    public void golpe(int eid, int accion) throws IOException {
        cabecera(GOLPE);
        out.writeInt(eid);
        out.writeByte(accion);
    }

    public void evento(int eid, byte ev) throws IOException {
        cabecera(EVENTO);
        out.writeInt(eid);
        out.writeByte(ev);
    }

    public void montura(int vehiculo, int[] pasajeros) throws IOException {
        cabecera(MONTURA);
        out.writeInt(vehiculo);
        // The count comes first, then the ids. An empty array writes just a 0.
        out.writeInt(pasajeros.length);
        for (int p : pasajeros) out.writeInt(p);
    }

    public void equipo(int eid, int ranura, String item) throws IOException {
        cabecera(EQUIPO);
        out.writeInt(eid);
        out.writeByte(ranura);
        out.writeUTF(recortar(item));
    }

    /** Un bloque del mundo: su posicion empaquetada y el estado entero como
     * "namespace:id[prop=val,...]". */
    public void bloque(long pos, String estado) throws IOException {
        cabecera(BLOQUE);
        out.writeLong(pos);
        out.writeUTF(recortar(estado));
    }

    /** Luz de un chunk: por cada entrada, su cabecera y 2048 bytes de datos
     * crudos (o nada, marcado con 1, si no hay datos). */
    public void luz(int cx, int cz, List<int[]> cabeceras, List<byte[]> datos) throws IOException {
        cabecera(LUZ);
        out.writeInt(cx);
        out.writeInt(cz);
        out.writeInt(cabeceras.size());
        // cabeceras and datos are read in step and must be the same size. Each non-null data array
        // needs at least 2048 bytes.
        for (int i = 0; i < cabeceras.size(); i++) {
            int[] c = cabeceras.get(i);
            byte[] d = datos.get(i);
            out.writeByte(c[0]);
            out.writeInt(c[1]);
            // Flag 1 means no data follows. Flag 0 means exactly 2048 bytes follow.
            out.writeByte(d == null ? 1 : 0);
            if (d != null) out.write(d, 0, 2048);
        }
    }

    /** El nbt de un bloque: su posicion, el tipo y el SNBT del contenido. */
    public void datosBloque(long pos, String tipo, String snbt) throws IOException {
        cabecera(DATOS_BLOQUE);
        out.writeLong(pos);
        out.writeUTF(recortar(tipo));
        out.writeUTF(recortar(snbt));
    }

    /** Evento de bloque crudo: la posicion, el bloque, y los dos valores que
     * vanilla define por tipo. */
    public void eventoBloque(long pos, String bloque, int b0, int b1) throws IOException {
        cabecera(EVENTO_BLOQUE);
        out.writeLong(pos);
        out.writeUTF(recortar(bloque));
        out.writeInt(b0);
        out.writeInt(b1);
    }

    /** Una muestra global de tiempo: el tiempo de juego y la hora del dia. */
    public void hora(long tiempoDeJuego, long horaDelDia) throws IOException {
        cabecera(HORA);
        out.writeLong(tiempoDeJuego);
        out.writeLong(horaDelDia);
    }

    /** Estado de clima global: numero de evento y su valor. */
    public void clima(int evento, float valor) throws IOException {
        cabecera(CLIMA);
        out.writeByte(evento);
        out.writeFloat(valor);
    }

    /** Un paquete de un mod aparte, crudo: el canal, el id de la entidad si se
     * pudo ver, y el contenido legible. */
    public void canal(String canal, int eid, String resumen) throws IOException {
        cabecera(CANAL);
        out.writeUTF(recortar(canal));
        out.writeInt(eid);
        out.writeUTF(recortar(resumen));
    }

    public void velocidad(int eid, double vx, double vy, double vz) throws IOException {
        cabecera(VELOCIDAD);
        out.writeInt(eid);
        // Velocities are not shifted by the origin, only narrowed to float.
        out.writeFloat((float) vx);
        out.writeFloat((float) vy);
        out.writeFloat((float) vz);
    }

    private static String recortar(String s) {
        // Null becomes empty. 8000 chars is at most 24000 bytes in modified UTF-8, which stays
        // under writeUTF's 65535-byte limit.
        if (s == null) return "";
        return s.length() > 8000 ? s.substring(0, 8000) : s;
    }

    @Override
    public void close() throws IOException {
        try {
            // FIN marks the end for readers. The finally still closes the stream, and so writes
            // the gzip trailer, even if this write fails.
            out.writeByte(FIN);
        } finally {
            out.close(); // cierra el gzip completo
        }
    }
}
