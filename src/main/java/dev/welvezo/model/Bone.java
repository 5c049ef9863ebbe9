package dev.welvezo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Un hueso del rig: su transform local (traslación, rotación en radianes y escala), sus cajas y sus hijos.
 *
 * <p>{@link #path} identifica al hueso por su recorrido en el árbol; {@link #identity} apunta al objeto del que salió
 * (la pieza del modelo o el nodo capturado).
 */
public final class Bone {
    public final String name;
    /** Llave del hueso en las pistas de poses. */
    public String path;
    /** Objeto de origen del hueso. */
    public Object identity;

    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1f, yScale = 1f, zScale = 1f;

    public final List<Cube> cubes = new ArrayList<>();
    public final List<Bone> children = new ArrayList<>();
    /** Hueso que solo gira a su padre: sin hijos, sus cajas se pueden fundir en el padre. */
    public boolean isRotationHelper;

    public Bone(String name) {
        this.name = name;
        this.path = name;
    }

    public void addChild(Bone child) {
        children.add(child);
    }

    /** Este hueso y todos sus descendientes. */
    public int countTree() {
        int n = 1;
        for (Bone c : children) n += c.countTree();
        return n;
    }
}
