// Stand-in for the Baidu map SDK's text overlay, which no registry serves: a label at a position.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Text extends Overlay {
    private final LatLng position;
    private final String text;
    private final int fontSize;
    private final int fontColor;
    private final int alignX;
    private final int alignY;

    Text(LatLng position, String text, int fontSize, int fontColor, int alignX, int alignY) {
        this.position = position;
        this.text = text;
        this.fontSize = fontSize;
        this.fontColor = fontColor;
        this.alignX = alignX;
        this.alignY = alignY;
    }

    public String getText() {
        return text;
    }
}
