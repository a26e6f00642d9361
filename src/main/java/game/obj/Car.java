/*
 * Simulates one race car, either a player-style car (mode 0) or an opponent (mode 1), in 20-bit
 * fixed point where 0x100000 is 1.0. The constructor sets the mode and then init, which reads the
 * car's tuning table and builds mode-specific visuals. Each frame update runs input (or coasting)
 * → drive → forces → position, and this order matters: steering reads the slip angle from the
 * previous updatePosition, the speed step reads the headings saved by the previous applyForces,
 * and applyForces moves the car by the distance updateDrive just computed. In mode 0 the car also
 * eases a shared camera direction and drives sprite effects that renderEffects draws; opponents
 * draw through renderModel.
 */
package game.obj;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pelnetor.seed3D.drivers.LandscapeRenderer;

public final class Car extends pelnetor.seed3D.physics.PhysicsBody {

    /**
     * Static, so it is shared by every car, and each constructor resets it to false; until
     * something sets it, updateDrive changes neither speed nor travel for any car.
     */
    public static boolean physicsEnabled = false;
    game.road.RoadTrack road;
    CarInput input = null;
    game.RaceGame state = game.RaceGame.instance;
    public int racePosition;
    public int lapTime;
    public int bestLap;
    public int lap;
    public boolean active;
    public boolean playerControlled = false;
    public int mode = 0;
    public int level;
    public long trackDist;
    public long prevTrackDist;
    public long offset;
    public long speed;
    public long throttle;

    public pelnetor.seed3D.math.Vector3 direction;
    public boolean braking;
    public boolean turning;
    public long wheelAngle;
    public long maxSpeed;
    public long acceleration;
    public long bodyWidth;
    public long bodyHeight;
    public long bodyDepth;
    public long wheelSkid;
    public long wheelSkid1;
    /**
     * Tuning values from the "td" entry; element 0 is the steering target magnitude, positive for
     * left and negated for right.
     */
    private long[] tireData;
    /**
     * Subtracted from the new speed each step the car steers above speedLimit in mode 0.
     */
    private static int brakePenalty = 209715;
    private static int speedLimit = 36700160;

    public boolean boosting;
    public boolean boostCancel;
    /**
     * Extra distance added for one step by applyBoost; 0x3200000 is 50.0 in this fixed-point
     * scale.
     */
    private long boostAmount;
    public int gear;
    public int topGear;
    public long speedFactor;
    /**
     * Effect sequences that renderEffects never draws.
     */
    private final byte[] ignoredEffects = {1, 2, 8, 9};

    /**
     * One flag per effect sequence (10 in mode 0), so addEffect keeps at most one live effect of
     * each kind; effect numbers must be below 10.
     */
    boolean[] effectSlots;
    pelnetor.seed3D.math.Vector3 screenPos;
    pelnetor.seed3D.drivers.AnimatedSprite actionEffect;
    public long lateralSpeed;
    public long forwardSpeed;
    private long prevForwardSpeed;
    byte steerDir;
    private pelnetor.seed3D.drivers.AnimatedSprite effectTemplate;
    byte stuckCount;
    Vector effects;
    pelnetor.seed3D.model.RenderObject aiModel;
    public int screenY;
    /**
     * Static camera direction shared by all cars, eased toward the mode-0 car's road direction in
     * updateCamera.
     */
    public static pelnetor.seed3D.math.Vector3 smoothedDirection = new pelnetor.seed3D.math.Vector3(0L, 0L, -1L);
    public static pelnetor.seed3D.math.Vector3 cameraBase = new pelnetor.seed3D.math.Vector3();
    public long yawRate;
    private boolean turnLeft;
    /**
     * Signed count of steps steering has been held: growing toward positive for left and negative
     * for right, cut to a third on release or reversal; applyForces maps its size to a lateral
     * animation speed.
     */
    private int steerAccum;
    public long steerTarget;
    private long minSpeed;
    private long maxTurn;
    private long revAngle;
    private long deltAngle;
    private long[] actionLimits;
    private long[] actionSpeeds;
    private long slipAngle;
    private pelnetor.seed3D.math.Vector3 tmpVec;

    static {
        new pelnetor.seed3D.math.Vector3(0L, 0x100000L, 0L);
        new pelnetor.seed3D.math.Vector3();
        new pelnetor.seed3D.math.Vector3(0L, -0x200000L, 0L);
        new pelnetor.seed3D.math.Vector3();
        new pelnetor.seed3D.math.Vector3();
        new pelnetor.seed3D.math.Vector3();
    }

    public Car(game.road.RoadTrack road, game.RaceGame aGame, String carResource,
			CarInput carInput,
			pelnetor.tools.DataTable visuals, int mode) {
        new pelnetor.seed3D.math.Vector3();
        new pelnetor.seed3D.math.Vector3();
        level = 0;
        trackDist = 0L;
        prevTrackDist = 0L;
        offset = 0L;
        speed = 0L;
        throttle = 0L;
        new pelnetor.seed3D.math.Vector3(0L, 0x100000L, 0L);
        direction = new pelnetor.seed3D.math.Vector3(0L, 0L, -0x100000L);
        new pelnetor.seed3D.math.Vector3(0L, 0L, -0x100000L);
        braking = false;
        turning = false;
        wheelAngle = 0L;
        tireData = null;
        new pelnetor.seed3D.math.Vector3();
        playerControlled = false;
        boosting = false;
        boostCancel = false;
        boostAmount = 0x3200000L;
        gear = 5;
        topGear = 5;
        speedFactor = 0x100000L;
        screenPos = new pelnetor.seed3D.math.Vector3();
        effects = new Vector();
        new pelnetor.seed3D.math.Vector3();
		travel = 0;
		yawRate = 0;
		turnLeft = false;
		steerAccum = 0;
		steerTarget = 0;
		minSpeed = 0x100000L;
		maxTurn = 0;
		revAngle = 0;
		deltAngle = 0;
		actionLimits = new long[6];
		actionSpeeds = new long[6];
		slipAngle = 0L;
		new pelnetor.seed3D.math.Vector3();
		tmpVec = new pelnetor.seed3D.math.Vector3();
		physicsEnabled = false;
		
		// mode must be set before init, because createVisuals picks sprites or a 3D model from it.
		this.mode = mode;
		init(road, aGame, carResource, carInput, visuals);
    }

	public final void init(game.road.RoadTrack r,
			game.RaceGame aGame, String carResource, CarInput carInput,
			pelnetor.tools.DataTable p_visuals) {
		road = r;
		input = carInput;
		pelnetor.tools.DataTable attr = new pelnetor.tools.DataTable(carResource);
		loadPhysics(attr);
		loadBodySize(attr, p_visuals);
	}

	private void loadBodySize(pelnetor.tools.DataTable attr,
			pelnetor.tools.DataTable p_visuals) {
		createVisuals(p_visuals, attr);
		bodyWidth = attr.getLong("bw");
		bodyHeight = attr.getLong("bh");
		bodyDepth = attr.getLong("be");
	}

	private void loadPhysics(pelnetor.tools.DataTable physics) {
		physics.getLong("tak");
		// Scales the table's top speed by 10/36, so "mv" 180 gives 50.
		maxSpeed = physics.getLong("mv") * 10L / 36L;
		physics.getLong("mass");
		acceleration = physics.getLong("acc");
		physics.getLong("wb");
		physics.getLong("tretk");
		wheelSkid = physics.getLong("wsk");
		wheelSkid1 = physics.getLong("wsk1") * 0x100000L;
		// When the table gives -911 for "wsk1", the plain "wsk" value is used instead.
		if (wheelSkid1 == -911L * 0x100000L) {
			wheelSkid1 = wheelSkid;
		}
		physics.getInt("bstnum");
		physics.getInt("mode");
		physics.getLong("tread");
		physics.getLong("khe");
		tireData = physics.getLongArray("td");
		deltAngle = physics.getLong("deltAngle");
		revAngle = physics.getLong("revAngle");
		maxTurn = physics.getLong("turnLimit");
		actionLimits = physics.getLongArray("action");
		actionSpeeds = physics.getLongArray("ac");
	}

    // Updates the speed and returns the distance travelled during this step
    final long advanceSpeed(long dt) {
        long current = speed;
        if (current < 0L) {
            current = 0L;
        }
        // Takes the next speed on the acceleration curve and multiplies it by the dot product of
        // tmpVec and axisZ, the heading before and after the last yaw rotation, so a sharper turn
        // costs more speed.
        long newSpeed = clampSpeed(current, dt) * tmpVec.dot(axisZ) >> 0x14;

        // brake when cornering
        if (steerAccum != 0 && this.speed > speedLimit && mode == 0) {
            newSpeed -= brakePenalty;
        }

        speed = newSpeed;

        // Average of old and new speed times dt, then multiplied by 20; e.g. old 1.0, new 3.0 and
        // dt 1.0 give 2.0, then 40.0 (0x2800000).
        long distance = ((current + newSpeed) * dt >> 0x14) / 2L;
        distance *= 0x14;
        return distance;
    }

    public final long getMaxSpeed() {
        // Mode 0 gets 1.25 times the gear-scaled top speed, so maxSpeed 50 at factor 1.0 gives 62.
        // Opponents within one place of the player are scaled by (10 + 2·diff)/10: one place
        // behind the player (diff +1) gets 12/10, level gets 10/10, one ahead gets 8/10.
        long aMaxSpeed = maxSpeed;
        if (mode == 0) {
            aMaxSpeed = speedFactor * maxSpeed * 5L / 4L >> 0x14;
        } else {
            aMaxSpeed = speedFactor * maxSpeed >> 0x14;
            int positionDiff = racePosition - state.player.racePosition;
            if (positionDiff >= -1 && positionDiff <= 1) {
                aMaxSpeed *= (10 + 2 * positionDiff);
                aMaxSpeed /= 10;
            }
        }
        return aMaxSpeed;
    }

    // Advances aSpeed by dt along the acceleration curve, capped at the top speed
    final long clampSpeed(long aSpeed, long dt) {
        long aMaxSpeed = getMaxSpeed();
        long rampTime = 47442151015467L / aMaxSpeed;
        rampTime = (pelnetor.math.FixedMath.arcSin(rampTime) << 0x14) / 60072878L;
        rampTime = (acceleration << 0x14) / rampTime;
        long phase = (1628797L * aSpeed) / aMaxSpeed;
        phase = (pelnetor.math.FixedMath.arcSin(phase) << 0x14) / 60072878L;
        long phaseStep = (dt << 0x14) / rampTime;
        phase = (phase + phaseStep);
        if (phase >= 0x100000L) {
            return aMaxSpeed;
        }
        phase = (phase * 60072878L) >> 0x14;
        return (aMaxSpeed * pelnetor.math.FixedMath.sin(phase)) / 1628797L;
    }

    public final void update(long dt) {
        // Mode 0 runs the input-driven physics, mode 1 the coasting AI; other modes do nothing.
        switch (this.mode) {
			case 0 :
                updatePhysics(dt);
				return;
			case 1 :
                updateAi(dt);
				break;
			default :
				break;
        }
    }

    /**
     * gear is stored as given, but the speed factor uses it clamped to 0..5.
     */
    public final void setGear(int aGear) {
        gear = aGear;
        speedFactor = speedScaleForGear(gear);
    }

    private long speedScaleForGear(int gear) {
        if (gear < 0) {
            gear = 0;
        }
        if (gear > 5) {
            gear = 5;
        }
        long fixedGear = gear;
        // Gives (gear + 5) / 10 in fixed point: gear 0 gives 0.5 (0x80000), gear 5 gives 1.0.
        return 0x100000L * (fixedGear + 5) / 10L;
    }

    private void createVisuals(pelnetor.tools.DataTable visualData,
			pelnetor.tools.DataTable attr) {
		String visualName;
		byte color = (byte) visualData.getInt("CColor");
		// Mode 0 builds the tinted action sprite, the effect template and the effect slots; any
		// other mode builds only a 3D model instance, so effect methods need mode 0 and
		// renderModel needs another mode.
		switch (this.mode) {
			case 0 :
				int carName = attr.getInt("CarName");
				visualName = "CarAction" + carName;
				actionEffect = new pelnetor.seed3D.drivers.AnimatedSprite(
						visualName, color);

				effectTemplate = new pelnetor.seed3D.drivers.AnimatedSprite(
						"effect", pelnetor.seed3D.drivers.ImageUtils.plainFlag);
				effectSlots = new boolean[10];
				break;
			default :
				pelnetor.seed3D.model.RenderObject ref = new pelnetor.seed3D.model.RenderObject("aicar"
						+ attr.getInt("CarName"), color);
				aiModel = new pelnetor.seed3D.model.RenderObject(ref, 0L, 0L, 0L, null);
				break;
		}
	}

    public final void setForces(long lateralSpeed, long forwardSpeed, byte steerDir, pelnetor.seed3D.math.Vector3 carPosition) {
        this.lateralSpeed = lateralSpeed;
        this.forwardSpeed = forwardSpeed;
        this.steerDir = steerDir;
    }

    /**
     * Counts consecutive steps in which forward speed fell; on the sixth such step, or when
     * starting from a standstill, it adds effect 0 (plus effect 5 on a start) and resets the
     * count.
     */
    public final void checkStuck() {
        if (this.forwardSpeed < prevForwardSpeed) {
            stuckCount++;
        } else {
            stuckCount = 0;
        }
        if (stuckCount > 5
                || (prevForwardSpeed == 0L && this.forwardSpeed > 0L)) {
            if (prevForwardSpeed == 0L && this.forwardSpeed > 0L) {
				addEffect(5);
            }
			addEffect(0);
            stuckCount = 0;
        }
        prevForwardSpeed = this.forwardSpeed;

    }

    public final void renderModel(Graphics g, long time,
			LandscapeRenderer renderer) {
        try {
            if (this.position == null) {
                return;
            }
            // Places the model from the world position and track progress, then keeps the drawn
            // screen row in screenY.
            aiModel.setTransform(this.position, trackDist);
            aiModel.drawBitmapScaled(g, time, renderer);
            aiModel.alignment = 0;
            this.screenY = aiModel.screenRow;
        } catch (Exception e) {
        }

    }

    public final void renderEffects(Graphics g, LandscapeRenderer renderer) {
        try {
            // Moves the position into camera space and projects it, so the action sprite and every
            // effect are drawn at the car's screen point.
            this.screenPos.set(this.position);
            renderer.camera.transformPoint(this.screenPos);
            int wx = renderer.projectX(this.screenPos);
            int wy = renderer.projectY(this.screenPos);
            this.screenY = wy;

            actionEffect.render(g, wx, wy);
            for (int j = 0; j < effects.size(); j++) {
                pelnetor.seed3D.drivers.AnimatedSprite effect = (pelnetor.seed3D.drivers.AnimatedSprite) effects
						.elementAt(j);
                boolean skip = false;
				for (int k = 0; k < ignoredEffects.length; k++) {
                    if (ignoredEffects[k] == effect.sequence) {
                        skip = true;
                        break;
                    }
                }
                if (!skip) {
					effect.render(g, wx, wy);
                    // A finished effect frees its slot so addEffect can start that sequence again.
                    if (effect.finished) {
                        effectSlots[effect.sequence] = false;
                        effects.removeElement(effect);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    public final void addEffect(int effect) {
        if (!effectSlots[effect]) {
            // Each effect is a copy of the shared template switched to the requested sequence.
            pelnetor.seed3D.drivers.AnimatedSprite spec = new pelnetor.seed3D.drivers.AnimatedSprite(
					this.effectTemplate);

			spec.setSequence(effect);
            effects.addElement(spec);

			effectSlots[spec.sequence] = true;
        }
    }

    public final void updateAnimation() {
        // Picks frame 0 to 6 from lateralSpeed against the three actionLimits bands: 0 near zero,
        // 4–6 for positive and 1–3 for negative, rising with magnitude. steerDir 1 (braking)
        // shifts it by 7. E.g. limits 10, 20, 30 and lateralSpeed 25 give 5, or 12 while braking.
        if (Math.abs(lateralSpeed) < actionLimits[0]) {
			actionEffect.setSequence(0 + (steerDir * 7));
        }

        if (lateralSpeed > actionLimits[2]) {
			actionEffect.setSequence(6 + (steerDir * 7));
        } else if (lateralSpeed > actionLimits[1]) {
			actionEffect.setSequence(5 + (steerDir * 7));
		} else if (lateralSpeed >= actionLimits[0]) {
			actionEffect.setSequence(4 + (steerDir * 7));
        }
        if (lateralSpeed < -actionLimits[2]) {
			actionEffect.setSequence(3 + (steerDir * 7));
		} else if (lateralSpeed < -actionLimits[1]) {
			actionEffect.setSequence(2 + (steerDir * 7));
		} else if (lateralSpeed <= -actionLimits[0]) {
			actionEffect.setSequence(1 + (steerDir * 7));
        }
    }

    public final void updateCamera(pelnetor.seed3D.physics.PhysicsBody body, long progress, long dt) {
        if (mode != 0) {
            return;
        }
        cameraBase.set(body.position);
        // Raises the camera base 45.0 units above the car.
        cameraBase.y += 0x2D00000;

        // Blend weight is dt times 4, capped at 1.0; dt 1/16 (0x10000) moves the smoothed
        // direction a quarter of the way to the road direction.
        long weight = dt << 2;
        if (weight > 0x100000L)
            weight = 0x100000L;

        smoothedDirection.x += ((direction.x - smoothedDirection.x) * weight) >> 0x14;
        smoothedDirection.y += ((direction.y - smoothedDirection.y) * weight) >> 0x14;
        smoothedDirection.z += ((direction.z - smoothedDirection.z) * weight) >> 0x14;


        smoothedDirection.normalize();
    }

    public final void updatePhysics(long dt) {
        applyInput(input.value, dt);
        updateDrive(dt);
        applyForces(dt);
        updatePosition();
    }

    /**
     * Bits 0x800 and 0x1000 are in both the brake mask and a steering mask, and since brakes are
     * tested first, those bits always brake.
     */
    public final void applyInput(int aInput, long dt) {
        turning = false;
        yawRate = 0L;
        if (playerControlled && state.finished) {
            steerDir = 1;
            braking = true;
            return;
        }
        // brake keys
        if ((aInput & 0x1840) != 0) {
            steerDir = 1;
            braking = true;
            turning = true;
            return;
        }
        steerDir = 0;
        braking = false;
        // steer left
        if ((aInput & 0x804) != 0) {
            turning = true;
            turnLeft = true;
            // Reversing steering first cuts the opposite accumulation to a third instead of
            // counting on.
            if (steerAccum < 0) {
                steerAccum /= 3;
            } else {
                steerAccum++;
            }
            steerTarget = tireData[0];
            yawRate = computeSteerAngle(steerTarget);
        // steer right
        } else if ((aInput & 0x1020) != 0) {
            turning = true;
            turnLeft = false;
            if (steerAccum > 0) {
                steerAccum /= 3;
            } else {
                steerAccum--;
            }
            steerTarget = -tireData[0];
            yawRate = computeSteerAngle(steerTarget);
        }
        if (!turning) {
            steerAccum /= 3;
            // With no steering, yaw turns against the slip angle by revAngle; once that yaw is
            // below 20971 it is dropped and the heading snaps to the road direction.
            yawRate = -slipAngle * revAngle;
            yawRate >>= 0x14;
            if (Math.abs(yawRate) < 20971L) {
                yawRate = 0L;
                this.axisZ.set(this.direction);
            }
        }
    }
	/**
	 * Distance for the current step: set by updateDrive, moved along by applyForces, and changed
	 * by applyBoost.
	 */
	private long travel;

	private void updateDrive(long dt) {
		// A car flagged playerControlled brakes on every step, whatever the input.
		if (playerControlled) {
            braking = true;
        }
		if(physicsEnabled) {
            if (braking) {
				// Braking lowers speed by minSpeed before the curve step; if the result is still
				// below minSpeed the car stops and does not move this step.
				speed -= minSpeed;
				travel = advanceSpeed(dt);
                if (speed < minSpeed) {
					speed = 0;
					travel = 0;
                }
            } else {
				travel = advanceSpeed(dt);
            }
			applyBoost();
        }

    }

    private void applyForces(long dt) {
        // Saves the heading before rotating, for the next advanceSpeed's turn loss.
        tmpVec.set(this.axisZ);
        this.axisZ.rotateY(yawRate);
        position.x += ((axisZ.x * travel) >> 0x14);
        position.z += ((axisZ.z * travel) >> 0x14);
        // Movement stays in the XZ plane; height is forced to zero.
        position.y = 0L;
        if (mode != 0) {
            return;
        }
        updateCamera(this, trackDist, dt);

        long turnSpeed = 0;
        // Picks the highest actionSpeeds threshold (read as whole numbers) that the steering count
        // exceeds and uses actionLimits at that index plus 1024 as the lateral speed. E.g. a count
        // of 4 that is above actionSpeeds[2] (3.0) but not actionSpeeds[3] gives actionLimits[2] +
        // 1024. Both arrays need at least five entries.
        if (Math.abs(steerAccum) > (actionSpeeds[4] >> 0x14)) {
            turnSpeed = (actionLimits[4] + 1024);
        } else if (Math.abs(steerAccum) > (actionSpeeds[3] >> 0x14)) {
            turnSpeed = (actionLimits[3] + 1024);
        } else if (Math.abs(steerAccum) > (actionSpeeds[2] >> 0x14)) {
            turnSpeed = (actionLimits[2] + 1024);
        } else if (Math.abs(steerAccum) > (actionSpeeds[1] >> 0x14)) {
            turnSpeed = (actionLimits[1] + 1024);
        } else if (Math.abs(steerAccum) > (actionSpeeds[0] >> 0x14)) {
            turnSpeed = (actionLimits[0] + 1024);
        }
        // Left steering (positive count) gives a negative lateral speed.
        if (steerAccum > 0) {
            turnSpeed = -turnSpeed;
        }
        setForces(turnSpeed, speed, steerDir, position);
        if (physicsEnabled) {
            if (mode == 0) {
                checkStuck();
                updateAnimation();
            }
        }
    }

    private void updatePosition() {
        prevTrackDist = trackDist;
        // Progress along the road comes from the world position; the segment search then starts
        // from the current level.
        trackDist = road.getProgressAt(position.x, position.z, level);

        level = road.findSegment(trackDist, level);
        offset = road.getSignedDistanceAt(position.x, position.z, level);

        direction.set(road.getSegmentDirection(level));

        // Slip is the signed angle between the car heading and the segment direction, read by the
        // next step's steering.
        slipAngle = computeSlipAngle(this.axisZ, direction);
    }

    private long computeSteerAngle(long tanValue) {
        long turnAngle = 0;
        long deltAng = 0;
        // When slip and target share a sign, steering is capped so the slip plus deltAngle stays
        // within maxTurn; otherwise a fixed deltAngle-based turn is used, positive for a left
        // target. With opposite signs the turn is slip times the target magnitude, negated,
        // turning the car back toward the road.
        if (slipAngle * tanValue >= 0) {
            deltAng = (slipAngle * 3294198L) / 180L;
            deltAng >>= 0x14;
            if (Math.abs(deltAng + deltAngle) > maxTurn) {
                long curTurn = maxTurn - Math.abs(deltAng);
                if (slipAngle <= 0) {
                    curTurn = -curTurn;
                }
                turnAngle = (curTurn * 180L << 0x14) / 3294198L;
            } else {
                // Converts deltAngle with the same 180 / 3294198 factor used by computeSlipAngle,
                // applied in reverse.
                deltAng = (-deltAngle * 180L << 0x14) / 3294198L;
                deltAng = (tanValue > 0L) ? (-deltAng) : deltAng;
                turnAngle = deltAng;
            }
        } else if (slipAngle * tanValue < 0) {
            turnAngle = (-slipAngle * Math.abs(tanValue)) >> 0x14;
        }
        return turnAngle;

    }

    private long computeSlipAngle(pelnetor.seed3D.math.Vector3 anAxis, pelnetor.seed3D.math.Vector3 aDirection) {
        // The sign of this cross term picks the side; arcCos of the dot product gives the size of
        // the angle.
        long cross = (anAxis.x * aDirection.z) - (anAxis.z * aDirection.x);
        cross >>= 0x14;
        long dot = anAxis.dot(aDirection);
        long turnAng = pelnetor.math.FixedMath.arcCos(dot);
        if (cross < 0L) {
            turnAng = -turnAng;
        }
        long curTurn = (turnAng * 180L << 0x14) / 3294198L;
        return curTurn;
    }

    private void applyBoost() {
        // Boost lasts one step: the flags are cleared after use, and a cancel halves both travel
        // and speed instead of adding boostAmount.
        if (boosting) {
            if (boostCancel) {
                travel /= 2;
                speed /= 2;
            } else {
                travel += this.boostAmount;
            }
            boostCancel = false;
            boosting = false;
        }
    }

    /**
     * Same order as updatePhysics, with coasting in place of key input.
     */
    private void updateAi(long dt) {
        updateCoast(dt);
        updateDrive(dt);
        applyForces(dt);
        updatePosition();
    }

    final void updateCoast(long dt) {
        braking = false;

        // Steers against the slip in proportion to the gear factor; slip 10.0 at factor 0.5 gives
        // a yaw of -5.0.
        yawRate = (slipAngle * speedFactor) >> 0x14;
        yawRate = -yawRate;
    }

}
