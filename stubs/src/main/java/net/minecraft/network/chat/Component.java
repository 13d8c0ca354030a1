// Stand-in for Minecraft's net.minecraft.network.chat.Component, written from the mod's callers.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.List;

/**
 * Unlike Minecraft's Serializer, this stub writes no fallback, click or hover event, font or
 * insertion, and reads only plain text and translate objects, not score, selector, keybind or nbt
 * ones.
 */
public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder text = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent m_237113_(String text) { return literal(text); }

    static MutableComponent m_237115_(String key) { return translatable(key); }

    final class Serializer {
        private Serializer() {
        }

        public static String toJson(Component component) { return write(component).toString(); }

        public static MutableComponent fromJson(String json) {
            if (json == null) return null;
            return read(JsonParser.parseString(json));
        }

        public static MutableComponent m_130701_(String json) { return fromJson(json); }

        private static JsonElement write(Component component) {
            JsonObject object = new JsonObject();
            if (component.getContents() instanceof TranslatableContents t) {
                object.addProperty("translate", t.getKey());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.getArgs()) with.add(arg instanceof Component c ? write(c) : new JsonPrimitive(String.valueOf(arg)));
                    object.add("with", with);
                }
            } else {
                object.addProperty("text", component.getContents().text());
            }
            Style style = component.getStyle();
            if (style.getColor() != null) object.addProperty("color", style.getColor().serialize());
            if (style.isBold()) object.addProperty("bold", true);
            if (style.isItalic()) object.addProperty("italic", true);
            if (style.isUnderlined()) object.addProperty("underlined", true);
            if (style.isStrikethrough()) object.addProperty("strikethrough", true);
            if (style.isObfuscated()) object.addProperty("obfuscated", true);
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(write(sibling));
                object.add("extra", extra);
            }
            return object;
        }

        private static MutableComponent read(JsonElement json) {
            if (json.isJsonPrimitive()) return literal(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement element : json.getAsJsonArray()) {
                    MutableComponent part = read(element);
                    if (result == null) result = part;
                    else result.append(part);
                }
                return result == null ? empty() : result;
            }
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("text")) {
                result = literal(object.get("text").getAsString());
            } else if (object.has("translate")) {
                Object[] args = new Object[0];
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = with.get(i).isJsonPrimitive() ? with.get(i).getAsString() : read(with.get(i));
                }
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                result = translatableWithFallback(object.get("translate").getAsString(), fallback, args);
            } else {
                throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            }
            Style style = Style.EMPTY;
            if (object.has("color")) {
                String color = object.get("color").getAsString();
                ChatFormatting named = ChatFormatting.getByName(color);
                if (named != null) style = style.withColor(named);
                else if (color.startsWith("#")) style = style.withColor(Integer.parseInt(color.substring(1), 16));
            }
            if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
            result.setStyle(style);
            if (object.has("extra")) for (JsonElement element : object.getAsJsonArray("extra")) result.append(read(element));
            return result;
        }
    }
}
