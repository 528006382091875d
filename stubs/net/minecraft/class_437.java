// Stand-in for Minecraft's Screen (class_437): keeps its widgets, draws them, hands input to them and keeps
// the focus. Members that only the stand-ins call have plain names.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_437 {
    public final class_2561 field_22785;
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    // Called by class_310.method_1507; fires Fabric's AFTER_INIT as Fabric API does.
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = new class_327();
        ScreenEvents.clearScreenEvents(this);
        method_37067();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {
    }

    public void method_25393() {
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        for (class_339 child : List.copyOf(children)) {
            child.method_25394(context, mouseX, mouseY, deltaTicks);
        }
    }

    // Esc (256) closes the screen; other keys go to the focused widget.
    public boolean method_25404(class_11908 input) {
        // Unlike Minecraft, Esc closes even when method_25421 returns false, and Tab or arrow keys
        // never move the focus.
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(input);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_339 child : List.copyOf(children)) {
            if (child.contains(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 child : List.copyOf(children)) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Unlike Minecraft, no dragging state is tracked, so the drag reaches the focused widget
        // for any button, even without a press on it.
        return focused != null && focused.method_25403(click, deltaX, deltaY);
    }

    public boolean method_25406(class_11909 click) {
        return focused != null && focused.method_25406(click);
    }

    public boolean charTyped(char character) {
        return focused != null && focused.charTyped(character);
    }

    protected void method_37067() {
        children.clear();
        method_25395(null);
    }

    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public void method_25395(class_339 child) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = child;
        if (child != null) {
            child.setFocused(true);
        }
    }

    public void method_52752(class_332 context) {
    }

    public List<class_339> children() {
        return children;
    }
}
