/*
 * Builds one circular menu button from an Indicator and one or two text labels, all placed in
 * absolute coordinates around a circle of radius r. The button's color alpha starts at zero and is
 * animated by fade actions. draw copies that color into the indicator, so selecting and pulsing
 * animate its halo. The optional start label is drawn before the indicator, and the title is drawn
 * last.
 */
package com.samsung.sra.ucsf.gamecore.scene.menu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;

/**
 * The MenuButton holds the Indicator object and the text, and handles text
 * layout.
 */
public class MenuButton extends Group {

    private static final Color HIGHLIGHT_COLOR = Color.valueOf("#306F7C");
    private static final Color TEXT_COLOR = Color.WHITE;

    private final TextLabel startLabel;
    private final TextLabel label;
    private final Indicator indicator;

    public MenuButton(Sprite[] sprites, float x, float y, float r,
                      String title, boolean hasStartLabel,
                      boolean allowHighlight, BitmapFont font) {

        setColor(Color.CLEAR);
        setPosition(x, y);
        setSize(r * 2, r * 2);

        indicator = new Indicator(sprites, allowHighlight);
        indicator.setPosition(x, y);
        indicator.setSize(r * 2, r * 2);

        // The shared font's color is set before each label lays out its text, so each label keeps
        // the color it was built with.
        font.setColor(TEXT_COLOR);
        label = new TextLabel(title, font);
        // Centers the text on the circle horizontally and sets its top half its height above the
        // center, since the font draws downward from y.
        label.setX(x + r - label.getTextSize().x / 2f);
        label.setY(y + r + label.getTextSize().y / 2f);

        if (!hasStartLabel) {
            startLabel = null;
        } else {
            font.setColor(HIGHLIGHT_COLOR);
            startLabel = new TextLabel("Start", font);
            startLabel.setX(x + r - startLabel.getTextSize().x / 2f);
            // The start label gets the same centering as the title, then moves 72 units lower.
            startLabel.setY(y + r + startLabel.getTextSize().y / 2f + -72f);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        if (startLabel != null) {
            startLabel.draw(batch, parentAlpha);
        }
        indicator.setColor(this.getColor());
        indicator.draw(batch, parentAlpha);
        label.draw(batch, parentAlpha);
    }

    public boolean isSelected() {
        return indicator.isSelected();
    }

    public void setSelected(boolean b) {
        indicator.setSelected(b);
        if (b) {
            // A large z-index moves the selected button above its siblings before it fades in.
            this.setZIndex(10000);
            this.addAction(Actions.fadeIn(.2f));
        } else {
            this.addAction(Actions.fadeOut(.2f));
        }
    }

    public void pulse() {
        this.setZIndex(0);
        float delay = .3f;
        float duration = .5f;
        // Fades in over 0.3 s and then out over 0.5 s, with the button placed behind its siblings.
        this.addAction(new SequenceAction(Actions.fadeIn(delay), Actions.fadeOut(duration)));
    }
}
