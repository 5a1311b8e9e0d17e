/*
 * Couples a sprite-animated actor to a Box2D circle that bounces at a fixed speed. The body moves
 * under physics, and act copies its position into the actor and picks a frame from the running,
 * flapping and stunned flags. launch and stop switch motion on and off. limitSpeed rescales
 * whatever velocity collisions leave back to the set speed, or holds the body still while it is
 * stopped.
 */
package com.samsung.sra.ucsf.gamecore.scene.physics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.Random;

public class Ball extends Actor {

    private final Vector2 velocity = new Vector2();
    private int frameIndex = 0;
    private final Sprite[] frames;

    private float frameTimer;
    private float speed;

    private final Body body;

    private boolean stunned;
    private boolean running;
    private boolean moving;
    private boolean flapping;

    public Ball(World world, Sprite[] frames,
                float x, float y, float radius, float speed) {

        this.frames = frames;
        this.setPosition(x, y);

        CircleShape circleShape = new CircleShape();
        circleShape.setRadius(radius);

        BodyDef bdef = new BodyDef();
        bdef.type = BodyDef.BodyType.DynamicBody;

        FixtureDef fdef = new FixtureDef();
        fdef.shape = circleShape;
        fdef.density = 0.1f;
        fdef.friction = 0;
        // Zero friction, full restitution and no damping let the ball bounce without losing speed.
        fdef.restitution = 1;

        body = world.createBody(bdef);
        // Bullet mode turns on continuous collision, so a fast ball does not tunnel through walls.
        body.setBullet(true);
        body.createFixture(fdef);
        body.setTransform(x, y, 0);
        body.setLinearDamping(0);
        body.setAngularDamping(0);

        circleShape.dispose();

        this.speed = speed;

        Random r = new Random();
        velocity.x = (float) Math.cos(r.nextInt(360));
        velocity.y = (float) Math.sin(r.nextInt(360));
        // Normalizing before scaling makes the launch speed equal speed whatever direction was
        // drawn.
        velocity.nor();
        velocity.x *= this.speed;
        velocity.y *= this.speed;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // Frame 2 is the stunned pose and frame 0 the rest pose. Frames 0 and 1 alternate only
        // while the ball is both running and flapping.
        if (!running || !flapping) {
            // Reset the animation frame, or show the stunned frame
            if (stunned) {
                frameIndex = 2;
            } else {
                frameIndex = 0;
            }
        } else {

            // Ball animation
            frameTimer += 1000f * Gdx.graphics.getDeltaTime();
            // frameTimer counts milliseconds, so the frames swap about three times a second.
            if (frameTimer > 1000f / 3f) {
                frameTimer = 0;
                frameIndex = (frameIndex == 0) ? 1 : 0;
            }

        }

        // Update actor position
        setPosition(body.getTransform().getPosition().x, body.getTransform().getPosition().y);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

        // Places the sprite's origin on the body's center, which act copied into the actor.
        frames[frameIndex].setOriginBasedPosition(getX(), getY());
        frames[frameIndex].draw(batch);
    }

    public void setRunning(boolean running) {

        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public void launch() {
        moving = true;
        body.setLinearVelocity(velocity.x, velocity.y);
    }

    public void stop() {
        moving = false;
        body.setLinearVelocity(0, 0);
    }

    public void limitSpeed() {
        // While stopped, any velocity from collisions is cancelled.
        if (!moving) {
            body.setLinearVelocity(0, 0);
            return;
        }

        Vector2 velocity = body.getLinearVelocity();
        // Keeps the direction collisions produced but rescales its length to speed. For example,
        // (3,4) with speed 10 becomes (6,8).
        velocity.nor();
        velocity.x *= speed;
        velocity.y *= speed;
        body.setLinearVelocity(velocity.x, velocity.y);
    }

    public void startFlapping() {
        frameTimer = 0;
        flapping = true;
    }

    public void stopFlapping() {
        flapping = false;
    }

    public void setStunned(boolean stunned) {
        this.stunned = stunned;
    }
}
