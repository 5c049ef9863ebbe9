# Importa en Blender una escena de WelveZo 2: el mundo, las entidades (cada una visible solo mientras estuvo en la
# toma) y la camara cuadro por cuadro. Uso: blender --python importar_escena.py -- <carpeta de la escena>
# (sin carpeta se usa la del script, que es donde lo deja la exportacion).
import json
import math
import os
import sys

import bpy

carpeta = sys.argv[sys.argv.index('--') + 1] if '--' in sys.argv else os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(carpeta, 'escena.json'), encoding='utf-8') as f:
    escena = json.load(f)
fps = escena.get('fps_muestreo', 30)
sc = bpy.context.scene
sc.render.fps = round(fps)
sc.frame_start = 0
sc.frame_end = max(1, round(escena.get('duracion', 0) * fps))


def importar(ruta):
    antes = set(bpy.data.objects)
    bpy.ops.import_scene.gltf(filepath=ruta)
    return [o for o in bpy.data.objects if o not in antes]


def visible(o, si, cuadro):
    o.hide_viewport = o.hide_render = not si
    o.keyframe_insert('hide_viewport', frame=cuadro)
    o.keyframe_insert('hide_render', frame=cuadro)


importar(os.path.join(carpeta, 'mundo.glb'))
for e in escena.get('entidades', []):
    for o in importar(os.path.join(carpeta, e['archivo'])):
        if o.parent is None:
            visible(o, False, 0)
            visible(o, True, round(e['aparece'] * fps))
            visible(o, False, round(e['desaparece'] * fps) + 1)

# La camara: el glTF va con Y arriba y Blender con Z arriba; en el juego el giro 0 mira hacia +Z.
cam = bpy.data.objects.new('camara', bpy.data.cameras.new('camara'))
sc.collection.objects.link(cam)
sc.camera = cam
cam.data.sensor_fit = 'VERTICAL'
for t, x, y, z, giro, inclinacion, fov, roll in (fila[:8] for fila in escena.get('camara', [])):
    cuadro = round(t * fps)
    cam.location = (x, -z, y)
    cam.rotation_euler = (math.radians(90 - inclinacion), math.radians(roll), math.radians(180 - giro))
    cam.data.angle_y = math.radians(fov)
    cam.keyframe_insert('location', frame=cuadro)
    cam.keyframe_insert('rotation_euler', frame=cuadro)
    cam.data.keyframe_insert('lens', frame=cuadro)
