package dev.welvezo.model;

/**
 * Una caja del modelo: sus caras de cuatro esquinas, el material y los límites de la caja.
 */
public final class Cube {

    /** Una cara: cuatro esquinas con posición, UV, normal y color. */
    public static final class Face {
        /** X,Y,Z por vértice (4 * 3). */
        public final float[] pos = new float[4 * 3];
        /** U,V por vértice (4 * 2). */
        public final float[] uv = new float[4 * 2];
        /** Normal de la cara. */
        public float nx, ny, nz;
        /** Color por vértice, blanco opaco por defecto. */
        public final int[] color = {-1, -1, -1, -1};
    }

    /**
     * Each face has its own four vertices and none are shared, so 6 faces give 24 vertices and 12
     * triangles.
     */
    public final Face[] faces;
    /** Índice de material dentro de la pieza. */
    public int material;

    /** Caja en coordenadas de modelo. */
    public float minX, minY, minZ, maxX, maxY, maxZ;

    public Cube(int faceCount) {
        this.faces = new Face[faceCount];
        // Every slot is filled, so faces never holds null.
        for (int i = 0; i < faceCount; i++) faces[i] = new Face();
    }

    public int vertexCount() { return faces.length * 4; }
    /** Dos triángulos por cara. */
    public int triangleCount() { return faces.length * 2; }
}
