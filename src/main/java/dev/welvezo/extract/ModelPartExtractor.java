package dev.welvezo.extract;

import dev.welvezo.WelveZo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

/** Encuentra los nodos raiz de una {@link Model}.
 *
 * <p>{@link HierarchicalModel} declara explicitamente su raiz via {@code root()}. Para cualquier otro
 * modelo se buscan por reflexion sus campos de tipo {@link ModelPart}; de ellos, los que no son hijos de
 * otro campo son las raices. Si no expone ningun {@link ModelPart}, {@link NotApplicable}.</p> */
public final class ModelPartExtractor {

    private ModelPartExtractor() {
    }

    /** {@code model} no expone ningun {@link ModelPart}. */
    public static final class NotApplicable extends Exception {
        public NotApplicable(String message) {
            super(message);
        }
    }

    /**
     * @param model cualquier {@link Model}.
     * @return nombre de raiz -> ModelPart, en orden de declaracion (LinkedHashMap). {@code "root"} para
     *         Hierarchical; el nombre del campo del modelo en el resto de casos.
     * @throws NotApplicable si el modelo no expone ningun ModelPart.
     */
    public static Map<String, ModelPart> findRoots(Model model) throws NotApplicable {
        Map<String, ModelPart> roots = new LinkedHashMap<>();
        // Hierarchical models give exactly one entry, "root", and no reflection is done.
        if (model instanceof HierarchicalModel<?> h) {
            roots.put("root", h.root());
            return roots;
        }

        // Heuristica: campos de tipo ModelPart que no sean estaticos, recorriendo toda la jerarquia de clases.
        // Se quedan los que NO son hijos de ningun otro - esas son las raices.
        Map<String, ModelPart> candidates = new LinkedHashMap<>();
        // The most-derived class is visited first. With putIfAbsent, a subclass field hides a
        // superclass field of the same name.
        for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // The type must match exactly: fields of ModelPart subclasses, arrays and
                // collections are not read.
                if (f.getType() != ModelPart.class || Modifier.isStatic(f.getModifiers())) continue;
                // un fallo al leer un campo salta solo ese campo, no aborta toda la extraccion.
                try {
                    // Under module access rules this can throw a RuntimeException, which the catch
                    // below turns into a skipped field.
                    f.setAccessible(true);
                    ModelPart part = (ModelPart) f.get(model);
                    if (part != null) candidates.putIfAbsent(f.getName(), part);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    WelveZo.LOG.debug("no se pudo leer el campo {} de {}", f.getName(), c.getName(), e);
                }
            }
        }
        if (candidates.isEmpty()) {
            throw new NotApplicable(model.getClass().getName()
                    + " es un EntityModel pero no expone ningun ModelPart (framework de modelos propio?)");
        }
        // A candidate reachable from another candidate's children is not a root. For example, with
        // fields body and head where head sits in body.children, only body is returned.
        Set<ModelPart> descendants = collectDescendants(candidates.values());
        for (Map.Entry<String, ModelPart> e : candidates.entrySet()) {
            if (!descendants.contains(e.getValue())) roots.put(e.getKey(), e.getValue());
        }
        // This is empty only if every candidate is reachable from another one, which takes a
        // cycle. All candidates are returned then, rather than an empty map.
        return roots.isEmpty() ? candidates : roots; // defensivo: un ciclo, lo que no se llega a esperar
    }

    private static Set<ModelPart> collectDescendants(Iterable<ModelPart> parts) {
        // Identity set: parts are told apart by reference, not by equals.
        Set<ModelPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ModelPart> queue = new ArrayList<>();
        // The walk starts from the children, not the candidates themselves, so a candidate is
        // marked only when another part reaches it.
        for (ModelPart p : parts) queue.addAll(p.children.values());
        while (!queue.isEmpty()) {
            ModelPart cur = queue.remove(queue.size() - 1);
            // The seen check stops revisits, so cycles and shared subtrees end the walk.
            if (seen.add(cur)) queue.addAll(cur.children.values());
        }
        return seen;
    }
}
