// Stand-in for the Baidu map SDK's TextOptions, which no registry serves: describes a Text label.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {
    private LatLng position;
    private String text;
    private int fontSize;
    private int fontColor;
    private int alignX;
    private int alignY;

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public TextOptions fontColor(int fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public TextOptions align(int alignX, int alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
        return this;
    }

    @Override
    Overlay createOverlay() {
        // Builds with no text or position, where the Baidu SDK throws.
        return new Text(position, text, fontSize, fontColor, alignX, alignY);
    }
}
