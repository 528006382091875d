// Stand-in for Minecraft's ClickableWidget (class_339): bounds, label and focus. Members that only the
// stand-ins call have plain names.
package net.minecraft;

public abstract class class_339 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public boolean method_25370() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Unlike Minecraft, there is no active or visible check and no click sound; a left click
     * inside the bounds is all it takes.
     */
    public boolean method_25402(class_11909 click, boolean doubled) {
        return click.method_74245() == 0 && contains(click.comp_4798(), click.comp_4799());
    }

    public boolean method_25404(class_11908 input) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean charTyped(char character) {
        return false;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_27534(new class_327(), message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
