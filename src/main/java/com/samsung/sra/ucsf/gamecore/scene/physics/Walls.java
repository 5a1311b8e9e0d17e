package com.samsung.sra.ucsf.gamecore.scene.physics;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Encloses the surrounding area of the viewport in Box2D bodies. The
 * boundaries can be rebuilt, for example after a viewport resize.
 */
public class Walls {

    /**
     * Sides of the viewport that can have an enclosure wall.
     */
    private enum Side {
        /**
         * Each ordinal is the wall's index in bodies, so the four entries must match boundarySize.
         */
        LEFT, TOP, RIGHT, BOTTOM
    }

    // Store a reference to the world and viewport
    private final World world;
    private final Viewport viewport;

    // Bodies that make up the wall
    private Body[] bodies;

    /**
     * Constructs a new Walls.
     *
     * @param world World that will house the bodies.
     * @param viewport The viewport that will hold our comforable Ball.
     */
    public Walls(final World world, final Viewport viewport) {
        this.world = world;
        this.viewport = viewport;
    }

    /**
     * Builds (or rebuilds) four walls that enclose the viewport. This is the
     * method you want to call when you need to reënclose the viewport, like on
     * a viewport resizing.
     */
    public void rebuild() {

        // If the boundaries have already been created, remove them
        if (bodies != null) {
            // The old walls are removed first, or they would stay in the world next to the new
            // ones. Bodies cannot be destroyed while the world is stepping, so call rebuild
            // outside World.step.
            for (Body b : bodies) {
                world.destroyBody(b);
            }
        }

        // Rebuild the walls
        int boundarySize = 4;
        bodies = new Body[boundarySize];
        bodies[Side.LEFT.ordinal()] = createBoundary(Side.LEFT, world, viewport);
        bodies[Side.TOP.ordinal()] = createBoundary(Side.TOP, world, viewport);
        bodies[Side.RIGHT.ordinal()] = createBoundary(Side.RIGHT, world, viewport);
        bodies[Side.BOTTOM.ordinal()] = createBoundary(Side.BOTTOM, world, viewport);
    }

    /**
     * Creates a boundary on the specified side of the viewport with a
     * half-thickness of 10 units.
     *
     * @param type The side of the boundary to make.
     * @param world World that will house the bodies.
     * @param viewport The viewport that will hold our comforable Ball.
     * @return A box2d body defined as a wall.
     */
    private static Body createBoundary(final Side type, final World world, final Viewport viewport) {

        // Boundary variables
        float x, y, w, h;

        // Defined wall thickness
        float wallThickness = 10;

        // Set the boundary variables
        switch (type) {
            case LEFT:
                w = wallThickness;
                h = viewport.getWorldHeight();
                // setAsBox takes half sizes, and the body is centered on x,y. With thickness 10,
                // this wall's center is at -10 and it spans -20..0 in x, so its inner face sits on
                // the viewport edge. In y it spans -height..height.
                x = -w;
                y = 0;
                break;

            case TOP:
                w = viewport.getWorldWidth();
                h = wallThickness;
                x = 0;
                // The center is at height + 10, so the wall spans height..height + 20 and its
                // inner face is the top edge.
                y = viewport.getWorldHeight() + h;
                break;

            case RIGHT:
                w = wallThickness;
                h = viewport.getWorldHeight();
                // The center is at width + 10, so the wall spans width..width + 20.
                x = viewport.getWorldWidth() + w;
                y = 0;
                break;

            case BOTTOM:
                w = viewport.getWorldWidth();
                h = wallThickness;
                x = 0;
                // The center is at -10, so the wall spans -20..0 and its inner face is the bottom
                // edge.
                y = -h;
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid boundary: type={" + type + "}");
        }

        // Create the shape from the boundary variables
        PolygonShape wallShape = new PolygonShape();
        wallShape.setAsBox(w, h);

        // Create the wall's body definition
        BodyDef bdef = new BodyDef();
        // A static body is never moved by collisions, so the ball bounces off it.
        bdef.type = BodyDef.BodyType.StaticBody;

        FixtureDef fdef = new FixtureDef();
        fdef.shape = wallShape;
        fdef.friction = 0;

        // Create the wall body
        Body body = world.createBody(bdef);
        body.createFixture(fdef);
        body.setTransform(x, y, 0);

        // The fixture holds its own copy of the shape, so the shape can be released here.
        wallShape.dispose();
        return body;
    }
}
