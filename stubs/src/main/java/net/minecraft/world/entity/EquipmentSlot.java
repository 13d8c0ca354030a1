// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot, written from the mod's callers.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, "mainhand"), OFFHAND(Type.HAND, 1, "offhand"), FEET(Type.HUMANOID_ARMOR, 0, "feet"), LEGS(Type.HUMANOID_ARMOR, 1, "legs"),
    CHEST(Type.HUMANOID_ARMOR, 2, "chest"), HEAD(Type.HUMANOID_ARMOR, 3, "head"), BODY(Type.ANIMAL_ARMOR, 0, "body"), SADDLE(Type.SADDLE, 0, "saddle");

    private final Type type;
    private final int index;
    private final String name;

    EquipmentSlot(Type type, int index, String name) { this.type = type; this.index = index; this.name = name; }

    public Type getType() { return type; }
    public int getIndex() { return index; }
    public String getName() { return name; }
    public boolean isArmor() { return type == Type.HUMANOID_ARMOR || type == Type.ANIMAL_ARMOR; }
    public static EquipmentSlot byName(String name) {
        for (EquipmentSlot s : values()) if (s.name.equals(name)) return s;
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }

    public Type m_20743_() { return getType(); }
    public String m_20751_() { return getName(); }
    public int m_20749_() { return getIndex(); }
    public static EquipmentSlot m_20747_(String name) { return byName(name); }

    public enum Type {
        HAND, HUMANOID_ARMOR, ANIMAL_ARMOR, SADDLE;
        /** The older name of the humanoid armor slots. */
        public static final Type ARMOR = HUMANOID_ARMOR;
    }
}
