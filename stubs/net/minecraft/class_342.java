// Stand-in for Minecraft's TextFieldWidget (class_342): text, caret, max length and focus; typed characters
// go in at the caret while it has focus, and Backspace takes one out.
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int cursor;
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursor = this.text.length();
    }

    /**
     * The shift argument is ignored; unlike Minecraft's text field, this one has no selection.
     */
    public void method_1883(int cursor, boolean shiftKeyPressed) {
        this.cursor = Math.max(0, Math.min(cursor, text.length()));
    }

    public int method_1881() {
        return cursor;
    }

    public String method_1882() {
        return text;
    }

    // Backspace (259) deletes the character before the caret.
    @Override
    public boolean method_25404(class_11908 input) {
        // Unlike Minecraft, Backspace works without focus, and no other editing key is handled.
        if (input.comp_4795() != 259 || cursor == 0) {
            return false;
        }
        text = text.substring(0, cursor - 1) + text.substring(cursor);
        cursor--;
        return true;
    }

    @Override
    public boolean charTyped(char character) {
        if (!method_25370() || text.length() >= maxLength) {
            return false;
        }
        text = text.substring(0, cursor) + character + text.substring(cursor);
        cursor++;
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_27535(new class_327(), class_2561.method_43470(text), getX() + 4, getY() + 6, 0xFFE0E0E0);
    }
}
