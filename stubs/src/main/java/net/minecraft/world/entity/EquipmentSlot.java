// Stand-in for Minecraft's EquipmentSlot (not served by any registry): the slots of a living entity's gear.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY }
