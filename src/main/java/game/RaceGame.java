/*
 * Runs one race session, drawn with MIDP Graphics. changeScreen loads resources in numbered
 * stages, and the stages must run in order: 2 creates the world, 3 needs it for the road and
 * startLine, 4 needs those to place the cars, and 9 needs the cars. renderFrame then drives each
 * frame: it times the frame, updates lap and finish state, steps physics and draws the world and a
 * HUD. Cars sit both in the cars array and in the bodies slot pool that stepBodies updates.
 * Results go into host.standings, which loadRaceConfig sizes and the finish code fills and sorts.
 * Most quantities are fixed-point with unit = 2^20 as 1.0.
 */
package game;

import game.obj.Car;
import game.obj.CarInput;
import game.road.RoadMap;
import game.road.RoadTrack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import dalnolor.util.BitmapFont;
import pelnetor.io.ResourceStore;
import pelnetor.math.FixedMath;
import pelnetor.seed3D.drivers.LandscapeRenderer;
import pelnetor.seed3D.math.Matrix34;
import pelnetor.seed3D.math.Vector3;
import pelnetor.seed3D.model.CacheFlusher;
import pelnetor.seed3D.physics.PhysicsBody;
import pelnetor.seed3D.world.World;
import pelnetor.tools.DataTable;
import pelnetor.tools.SoundManager;
import pelnetor.tools.Sprite;

public final class RaceGame {

	public static boolean useSeed3D = true;
	public World world;
	public RoadTrack road;
	public GameLabels host;
	public Car player = null;
	public Car[] cars = null;
	/**
	 * One input object is passed to every Car constructor; stepPhysics copies the raw key bits
	 * into it each physics step.
	 */
	CarInput carState = new CarInput();
	/**
	 * Elapsed race time in milliseconds; advanceCars adds each frame's clamped time once the
	 * countdown is zero, and the HUD and finish results read it.
	 */
	private int raceTime;
	/**
	 * Cờ đánh dấu cuộc đua đã kết thúc
	 */
	public boolean finished;
	/**
	 * Cờ đánh dấu trò chơi sẽ kết thúc
	 */
	public boolean gameOver;
	/**
	 * Giá trị thoát của trò chơi
	 */
	public int exitCode;
	private BitmapFont hudFont;
	private int activeCount = 0;
	/**
	 * Slot pool of bodies stepped each physics tick; a body's groundIndex is its slot, or negative
	 * when it is not pooled. It is created with 16 slots in changeScreen stage 2, so addBody needs
	 * that stage first.
	 */
	public PhysicsBody[] bodies;
	/**
	 * firstActive..lastActive bounds the slots stepBodies walks; lastActive starting at -1 makes
	 * an empty pool walk nothing.
	 */
	private int firstActive = 0;
	private int lastActive = firstActive - 1;
	/**
	 * Every slot below nextFree is occupied; addBody starts its search here and removeBody lowers
	 * it.
	 */
	private int nextFree = 0;
	public static RaceGame instance;
	Sprite splash;
	boolean showingSplash;
	/**
	 * 0 runs the race, 1 draws nothing, 3 only paints the road map preview; see renderFrame.
	 */
	public byte mode;
	private RoadMap roadRenderer;
	private String[] carNames = null;
	/**
	 * Gear and top gear per opponent, as pairs copied from the grid by loadRaceConfig.
	 */
	private int gridSlots[];

	public int playerIndex;
	private Image dashImage;
	private Image smallDigits;
	private Image largeDigits;
	private Image separatorImage;
	private boolean suspended;
	private long lastFrameTime = 0;
	/**
	 * Nudged between 1 and 6 by calcFrameTime: up when frames finish well early, down when they
	 * run well late.
	 */
	private int frameBudget = 3;
	public int raceStep = 0;
	public int idleFrames = 0;
	public int carCount;
	public int lapLimit;
	public int timeLimit;
	/**
	 * Track progress at the road origin, the reference point for laps, activity and race distance.
	 */
	public long startLine = 0;
	/**
	 * Advanced by one physics step per frame and wrapped back once past one unit.
	 */
	private long physicsClock;
	Vector3 correction;
	Vector3 nearestPoint;
	Vector3 relative = new Vector3();
	private long sampleCount;
	private long totalTime;
	/**
	 * Measured frames per second in 20-bit fixed point, from accumulateTiming; stepPhysics divides
	 * by it.
	 */
	private long fpsFixed;
	/**
	 * The fixed-point 1.0 (2^20): distances, speeds and angles are scaled by it, and products are
	 * shifted right by 20 to rescale.
	 */
	private static long unit = 1048576;
	/**
	 * unit * 1000 marks that no needle angle exists yet, so drawHud snaps to the first angle
	 * instead of easing toward it.
	 */
	private long smoothedAngle = unit * 1000;
	private int hudScale = 70;
	/**
	 * While nonzero, the race clock and lap logic are held; stepPhysics sets it to 0 when the
	 * splash finishes.
	 */
	long countdown = unit * 4;

	static {
		byte[] aflags = new byte[]{ // Tạo một byte []
			0, 1, 0, 1, 1, 0, 0, 1,
			0, 0, 1, 0, 1, 1, 1, 1,
			1, 0, 0, 0, 1, 0, 1, 0,
			1, 0, 0, 1, 1, 1, 1, 1,
			0, 0, 0, 1, 0, 1, 0, 0,
			0, 1, 1, 1, 0,};
	}
	/**
	 * Divisors for HUD pixel offsets; for example 6160 / 240 = 25 and 7175 / 320 = 22.
	 */
	static int screenWidth = 240;
	static int screenHeight = 320;
	/**
	 * Loaded from driver.cfg in stage 5; calcFrameTime divides 1000 by it, so that stage must have
	 * run before a race frame is timed.
	 */
	private long targetFps = 0;
	public long cameraFriction = 0;
	public long cameraSpring = 0;
	public MenuScreen overlay;

	/**
	 *khoi tao doi tuong
	 */
	public RaceGame(String ResourceName) {
		// Splash-first race mode: mode 0, and car physics only starts once the splash sprite
		// reports finished.
		carNames = null;
		finished = false;
		instance = this;
		mode = 0;
		// Khởi tạo biến ảnh
		splash = new Sprite("start");
		showingSplash = true;
	}

	/**
	 * Hàm khởi tạo đối tượng: thiết lập road và tạo đối tượng roadRenderer
	 */
	public RaceGame(GameLabels g, int x, int y, int w, int h, int scale_height, int scal_road_width) {
		// Map preview mode: mode 3 makes renderFrame paint only roadRenderer, and the road is
		// built at once rather than through changeScreen.
		carNames = null;
		finished = false;
		instance = this;
		mode = 3;
		host = g;
		initRoad(host.config, x, y, w, h, scale_height, scal_road_width);
	}

	/**
	 * - Khoi tao cac bien gia tri
	 * 1. create RoadTrack
	 * 2.loadSettings of road
	 * 3. Khoi tạo biến roadRenderer
	 */
	private void initRoad(DataTable table, int x, int y, int w, int h, int scale_h, int scale_road_width) {
		DataTable trackData = null;
		trackData = host.trackData;
		System.gc();
		// The track is loaded without a World here, unlike changeScreen stage 3.
		road = new RoadTrack();
		//- Khoi tao cac bien gia tri
		road.loadSettings(trackData, null, table, true);
		System.gc();
		//3. Khoi tạo biến roadRenderer
		roadRenderer = new RoadMap(road.points, this, w, h, x, y, w, h, 0, true, scale_h, scale_road_width);
	}

	/**
	 * thay doi man hinh
	 * RaceGame
	 * @param host
	 * @param screen
	 * @param carId
	 * @param trackId
	 */
	public final void changeScreen(GameLabels host, int screen, int carId, int trackId) {
		// Không hiển thị các tính năng gỡ lỗi
		RoadTrack.debugEnabled = false;
		// screen / 10 picks the stage, so 10..19 is stage 1 and 20..29 is stage 2. Stages 6, 7 and
		// values of 100 or more only get the pause and collection below.
		int screenType = screen / 10;
		switch (screenType) {
			case 1: {
				hudFont = BitmapFont.load(null, 9);

				// Load font chữ--------------------------
				BitmapFont loadFont = BitmapFont.load(null, 17);
				byte[] bb = null;
				// Each resource is read to bytes and decoded; dashImage is the speedometer face,
				// and the other three are strips the HUD clips glyphs from.
				bb = ResourceStore.readResource("/001.png");//Trả về một mảng byte của tập tin
				dashImage = Image.createImage(bb, 0, bb.length);

				bb = ResourceStore.readResource("/002.png");//Trả về một mảng byte của tập tin
				smallDigits = Image.createImage(bb, 0, bb.length);

				bb = ResourceStore.readResource("/003.png");//Trả về một mảng byte của tập tin
				largeDigits = Image.createImage(bb, 0, bb.length);

				bb = ResourceStore.readResource("/007.png");//Trả về một mảng byte của tập tin
				separatorImage = Image.createImage(bb, 0, bb.length);
				break;
			}
			case 2: {
				if (useSeed3D) {
					LandscapeRenderer.clearModelCache();
				}
				bodies = new PhysicsBody[16];
				world = new World();
				break;
			}
			case 3: // Tạo mặt đường
			{
				this.host = host;
				DataTable trackData = host.trackData;
				// The track data is handed to the RoadTrack and the host's reference is dropped.
				host.trackData = null;
				road = new RoadTrack();
				road.loadSettings(trackData, this.world, host.config, false);
				// All lap and distance arithmetic measures from this progress value.
				startLine = road.getProgressAt(road.origin.x, road.origin.z, 0);
				world.landscape = road;
				break;
			}
			case 4: {
				String pal = host.config.getString("carPal");
				carNames = host.carNames;
				// The player asks for start slot 0, which loadRaceConfig clamps; spawnCars then
				// places the cars from startLine.
				loadRaceConfig(host.grid, 0);
				spawnCars(startLine);
				break;
			}
			case 5: {
				DataTable configData = new DataTable(ResourceStore.readResource("/driver.cfg"));
				loadConfig(configData);
				break;
			}
			case 8: {
				host.config.getInt("ondn");
				World.debugMode = (host.config.getInt("onsky") == 1);
				break;
			}
			case 9: {
				if (useSeed3D) {
					World.renderer.load(road, cars, host.config, this);
				}
				raceStep = 0;
				idleFrames = 0;
				break;
			}
		}

		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Load cấu hình đua xe
	 */
	private void loadRaceConfig(int grid[], int p_pos) {
		// grid holds lapLimit, timeLimit, then one triple per opponent: id, gear, top gear. For
		// example, a length of 8 gives (8 - 2) / 3 = 2 opponents, and carCount becomes 3 with the
		// player.
		carCount = (grid.length - 2) / 3; // Số xe đua
		gridSlots = new int[carCount * 2];

		for (int i = 0; i < carCount; i++) {
			gridSlots[i * 2 + 0] = grid[(i * 3) + 1 + 2];
			gridSlots[i * 2 + 1] = grid[(i * 3) + 2 + 2];
		}
		carCount++; // Thêm người chơi
		// Vị trí của người chơi. Nếu vị trí lớn hơn số xe thì lấy vị trí cuối cùng
		playerIndex = p_pos;
		if (playerIndex >= carCount) {
			playerIndex = carCount - 1;
		}

		// Khởi tạo biến thứ hạng cả các xe đua
		host.standings = new int[carCount][2];
		// Each row is [car id, time or score]. Opponents take grid ids in order, skipping the
		// player's row.
		for (int i = 0, j = 0; i < carCount; i++) {
			host.standings[i] = new int[2];
			host.standings[i][1] = 0;
			// Vị trí của người chơi mang số 0, các xe còn lại lấy số từ grid
			if (i == playerIndex) {
				host.standings[i][0] = 0;
			} else {
				host.standings[i][0] = grid[(j * 3) + 0 + 2];
				j++;
			}
		}
		lapLimit = grid[0];//quy dinh so vong
		// A lap count of 0 with a time limit (grid[1]) is a timed race (lapLimit <= 0). With
		// neither, the lap count becomes 1.
		if (lapLimit == 0 && grid[1] == 0) {
			lapLimit = 1;
		}
		timeLimit = grid[1];
	}

	/**
	 * Each car leaves the body pool before it is dropped, which frees its slot and resets its
	 * groundIndex.
	 */
	private void releaseCars() {
		if (cars != null) {
			for (int i = 0; i < cars.length; i++) {
				removeBody(cars[i]);
				cars[i] = null;
			}
		}
		player = null;
		cars = null;
	}

	/**
	 * Thiết lập vị trí cho các xe đua
	 */
	private void spawnCars(long offset) {
		RoadTrack.debugEnabled = false;
		Vector3 trackPoint;
		cars = new Car[carCount];
		for (int i = 0, j = 0; i < cars.length; i++) {
			// Khởi tạo đối tượng Car
			if (i == playerIndex) { // Người chơi
				player = new Car(road, this, carNames[0], carState, host.config, 0);
				cars[i] = player;
				cars[i].setGear(5);
				cars[i].topGear = 5;
			} else { // Khởi tạo xe đua
				{
					// Opponents take names after the player's at index 0, and gearing from
					// gridSlots in reverse: with 2 opponents, j = 0 reads pair 1 and j = 1 reads
					// pair 0.
					Car car = new Car(road, this, carNames[j + 1], carState, host.config, 1);
					cars[i] = car;
					cars[i].setGear(gridSlots[0 + (2 * ((carCount - 1 - 1) - j))]);
					cars[i].topGear = gridSlots[1 + (2 * ((carCount - 1 - 1) - j))];
					j++;
				}
			}
			Matrix34 matrix34 = new Matrix34();
			// Cars are staggered by 419430400 (400 units) of progress per index and alternate
			// between +roadWidth/3 and -roadWidth/3 across the road.
			if ((i % 2) == 0) {
				trackPoint = road.getOffsetPosition(
						(offset + (419430400L * i)),
						(road.roadWidth / 3),
						0);
			} else {
				trackPoint = road.getOffsetPosition(
						(offset + (419430400L * i)),
						(-(road.roadWidth / 3)),
						0);
			}
			cars[i].position.set(trackPoint);
			// Progress, lateral offset and segment are recomputed from the placed position;
			// prevTrackDist equals trackDist, so the first lap check sees no movement.
			cars[i].trackDist = road.getProgressAt(
					cars[i].position.x,
					cars[i].position.z,
					0);
			cars[i].prevTrackDist = cars[i].trackDist;
			cars[i].offset = road.getSignedDistanceAt(
					cars[i].position.x,
					cars[i].position.z,
					0);
			cars[i].level = road.findSegment(cars[i].trackDist, 0);
			Vector3 segmentPoint = road.getSegmentDirection(cars[i].level);
			// Faces the car along its segment by orienting it at a point one segment-direction
			// step ahead.
			cars[i].orient(
					cars[i].position.x + (segmentPoint.x),
					cars[i].position.y,
					cars[i].position.z + (segmentPoint.z));
			// Đặt vị trí xuất phát của các xe đua
			placeCar(road, cars[i], i);
			addBody(cars[i]);
		}
		// Needs the player to exist, which the clamp of playerIndex below carCount ensures.
		Car.smoothedDirection.set(road.getSegmentDirection(player.level));
	}

	private void placeCar(RoadTrack road, Car car, int i) {
		car.axisZ.set(road.getSegmentDirection(car.level));
		car.updateAxes();
		// Higher indices start further ahead, so index carCount - 1 starts in place 1 and index 0
		// starts last.
		car.racePosition = carCount - i;
		car.lap = 1;
		// A car counts as active only when it is less than half a lap past the start; carProgress
		// counts an inactive car one lap less.
		car.active = isWithinHalfLap(
				car.trackDist,
				startLine);
	}

	/*
	Trả về cờ đánh dấu một khoảng cách trên đường trong nửa vòng đua
	*/
	public final boolean isWithinHalfLap(long x0, long x1) {
		// Adding road.length before the modulo keeps the result non-negative when x0 < x1. With
		// length 1000, x0 = 100 and x1 = 900 give 200, which is true; swapped, they give 800,
		// which is false.
		long x2 = ((x0 - x1) + road.length) % road.length;
		if (x2 < (road.length / 2)) {
			return true;
		}
		return false;
	}

	/**
	 * Giải phóng tài nguyên
	 */
	public final void dispose() {
		LandscapeRenderer.spriteSheets = null;
		roadRenderer = null;
		road = null;
		host = null;
		CacheFlusher.clearCache();
		road = null;
		dashImage = null;
		smallDigits = null;
		largeDigits = null;
		separatorImage = null;
		// Cars are released before bodies is cleared because removeBody writes into the bodies
		// array.
		releaseCars();
		if (bodies != null) {
			for (int i = 0; i < bodies.length; i++) {
				bodies[i] = null;
			}
		}
		bodies = null;
		// Giải phóng đối tượng
		if (world != null) {
			world.clearModels();
			world.clearImages();
		}
		world = null;
		instance = null;
		host = null;
		SoundManager.releaseAll();
		System.gc();
	}

	/**
	 * Tính thời gian khung hình và điều chỉnh tốc độ khung hình
	 */
	private long calcFrameTime() {
		long now = System.currentTimeMillis();
		if (lastFrameTime == 0) {
			lastFrameTime = now;
		}
		// The result is clamped to [floor, target] ms. With targetFps 20, target is 50 - 6 = 44
		// and floor is 22: a 15 ms frame raises frameBudget, sleeps 7 ms and reports 22; a 60 ms
		// frame lowers it and reports 44. The first call measures 0 and so sleeps the whole floor.
		long elapsed = now - lastFrameTime;
		lastFrameTime = now;
		long target = 1000 / targetFps;
		target -= 6;
		long floor = target / 2;
		if (elapsed < target) {
			if (elapsed < (target * 3) / 4 && frameBudget < 6) {
				++frameBudget;
			}
			if (elapsed < floor) {
				try {
					Thread.sleep(floor - elapsed);
				} catch (Exception ignored) {
				}
				elapsed = floor;
			}
		}
		if (elapsed > target) {
			if (elapsed > (target * 5) / 4 && frameBudget > 1) {
				--frameBudget;
			}
			elapsed = target;
		}
		return elapsed;

	}

	public final void renderFrame(Graphics g, int kx) {
		// Once the splash is gone, an open overlay takes the keys and is drawn over the world;
		// when it stops running it is dropped and that frame draws nothing.
		if (!showingSplash && overlay != null) {
			overlay.handleKey(kx);
			if (!overlay.running) {
				overlay = null;
				return;
			}
			// overlay.needsLayout decides whether the world is drawn again under the overlay.
			if (overlay == null || overlay.needsLayout) {
				drawWorld(g);
			}
			overlay.paint(g);
		} else {
			if (suspended) {
				return;
			}
			switch (mode) {
				case 0: {
					long frameTimer = calcFrameTime();
					if (mode == 0) {
						if (countdown == 0) {
							advanceCars(frameTimer, true);
						}
						// playerControlled is set once a car finishes; after the player finishes,
						// more than 15 frames at zero speed end the game.
						if (player.playerControlled) {
							if (player.speed == 0) {
								++idleFrames;
							}
							if (player.speed == 0 && idleFrames > 15) {
								gameOver = true;
							}
						}
					}
					// Converts milliseconds to fixed-point seconds: 44 ms gives 44 * 1048576 /
					// 1000 = 46137.
					long physicsStep = (frameTimer * unit) / 1000;
					if (physicsStep > 0) {
						accumulateTiming(physicsStep);
						stepPhysics(kx);
					}
					Math.abs(player.throttle);
					drawWorld(g);
					break;
				}
				case 1:
					return;
				case 3: {
					roadRenderer.paint(g);
					return;
				}
			}
		}
	}

	private void advanceCars(long timer, boolean screen) {
		// Once the player has finished, laps and times freeze.
		if (player.playerControlled) {
			return;
		}
		if (screen) {
			raceTime += timer;
		}
		for (int i = 0; i < carCount; i++) {
			// Cộng thời gian vòng đua hiện tại của xe
			if (!cars[i].playerControlled) {
				cars[i].lapTime += timer;
				// The three half-lap tests give the direction of motion and which side of the
				// start line the car was on and is on now.
				boolean movedForward = isWithinHalfLap(
						cars[i].trackDist,
						(cars[i].prevTrackDist));

				boolean aheadOfStart = isWithinHalfLap(
						cars[i].trackDist,
						startLine);

				boolean wasAheadOfStart = isWithinHalfLap(
						(cars[i].prevTrackDist),
						startLine);

				// Crossing the line backwards deactivates the car, so the forward crossing that
				// undoes it only reactivates the car and earns no lap.
				if (wasAheadOfStart && (!aheadOfStart && !movedForward)) {
					cars[i].active = false;
				}

				boolean lapDone = false;
				if (!wasAheadOfStart && aheadOfStart && movedForward) {
					lapDone = cars[i].active;
					cars[i].active = true;
				}
				if (lapDone) {
					cars[i].lap++;
					// A bestLap of 0 means no lap is recorded yet; otherwise the smaller time is
					// kept.
					if (cars[i].bestLap == 0) {
						cars[i].bestLap = cars[i].lapTime;
					} else {
						cars[i].bestLap =
								cars[i].bestLap < cars[i].lapTime ?
										cars[i].bestLap : cars[i].lapTime;
					}
					cars[i].lapTime = 0;
				}
				if (lapLimit > 0) {
					// lap starts at 1, so lapLimit + 1 means every lap has been done.
					if (cars[i].lap >= (lapLimit + 1)) {
						// Order is fixed before the car is marked finished, because updateOrder
						// skips finished cars; the recorded value is the race time in ms.
						updateOrder();
						cars[i].playerControlled = true;
						if (screen) {
							host.standings[i][1] = raceTime;
						}
					}
				} else {
					// Timed race: once the clock passes timeLimit, each car is frozen and scored
					// by distance, carProgress shifted right by 20.
					if (raceTime > timeLimit) {
						updateOrder();
						cars[i].playerControlled = true;
						if (screen) {
							host.standings[i][1] = (int) (carProgress(i) >> 20);
						}
					}
				}
			}
		}
		// When the player finishes, unfinished opponents get estimated results and the standings
		// are sorted; finished stops this from running again.
		if (player.playerControlled && !finished) {
			estimateFinishTimes();
			sortStandings();
			finished = true;
		}

	}

	/**
	 * Tính toán quãng đường đã đi của xe
	 */
	private long carProgress(int i) {
		int completedLaps = 0;
		long distance = 0;

		// An inactive car is still behind the line, so its modulo distance is almost a full lap
		// and one more lap is taken off. With length 1000 and startLine 0, active on lap 2 at 300
		// gives 1300; inactive on lap 1 at 950 gives -50, which is clamped to 0. The result is
		// then divided by 20.
		if (cars[i].active) {
			completedLaps = cars[i].lap - 1;
		} else {
			completedLaps = cars[i].lap - 2;
		}
		distance = (completedLaps * road.length) +
				((cars[i].trackDist - startLine + road.length)
						% road.length);

		if (distance < 0) {
			distance = 0;
		}

		return (distance / 20);
	}

	/**
	 *  Ước tính thời gian về đích của các xe và lưu vào biến thứ hạng
	 */
	private void estimateFinishTimes() {
		long estimate;
		for (int i = 0; i < carCount; i++) {
			if (i == playerIndex) {
				continue;
			}
			if (cars[i].playerControlled) {
				continue;
			}
			// Tính toán thời gian đua dựa trên số vòng đua

			if (lapLimit > 0) {
				long raceDist = carProgress(i);
				long goal = (lapLimit * road.length) / 20;
				//Tính toán khoảng cách còn lại về đích
				estimate = goal - raceDist;
				estimate *= 1000;
				estimate /=
						((cars[i].maxSpeed / 2)
								* cars[i].speedFactor)
								>> 20;
				host.standings[i][1] = raceTime + (int) estimate;
			} else { // Tính toán thời gian đua dựa trên thời gian quy định
				// quang duong
				long raceDist = carProgress(i);
				// thoi gian
				long remaining = timeLimit - raceTime;
				long remainDist = ((cars[i].maxSpeed / 2)
						* cars[i].speedFactor)
						>> 20;
				remainDist *= remaining;
				remainDist /= 1000;
				remainDist += raceDist;
				host.standings[i][1] = (int) (remainDist >> 20);
			}
			// Đã về đích
			cars[i].playerControlled = true;
		}
	}

	/**
	 * Sắp xếp thứ hạng, trả về vị trí mới của người chơi
	 */
	private int sortStandings() {
		// Exchange sort of standings rows: lap races put lower times first, timed races put larger
		// distances first. playerPos follows the player's row, which loadRaceConfig placed at
		// playerIndex.
		int playerPos = playerIndex;
		for (int i = 0; i < carCount; i++)
			for (int j = i + 1; j < carCount; j++) {
				boolean swap = false;
				if (lapLimit > 0) {
					swap = host.standings[i][1] >
							host.standings[j][1];
				} else {
					swap = host.standings[i][1] <
							host.standings[j][1];
				}
				if (swap) {
					// Đổi chỗ thứ hạng của xe i và xe j
					int swapPos = host.standings[i][0];
					int swapTime = host.standings[i][1];
					host.standings[i][0] = host.standings[j][0];
					host.standings[i][1] = host.standings[j][1];
					host.standings[j][0] = swapPos;
					host.standings[j][1] = swapTime;

					if (i == playerPos) {
						playerPos = j;
					} else if (j == playerPos) {
						playerPos = i;
					}
				}
			}
		return playerPos;
	}

	/**
	 * Xác nhận đích cho các xe đua
	 */
	public final void forceFinish() {
		if (!finished) {
			estimateFinishTimes();
			int raceIndex = sortStandings();
			// Đưa người chơi xuống cuối bảng xếp hạng
			for (int i = raceIndex; i < carCount - 1; i++) {
				int swapPos = host.standings[i][0];
				int swapTime = host.standings[i][1];
				host.standings[i][0] = host.standings[i + 1][0];
				host.standings[i][1] = host.standings[i + 1][1];
				host.standings[i + 1][0] = swapPos;
				host.standings[i + 1][1] = swapTime;
			}
			finished = true;
		}
	}

	private void stepPhysics(int keys) {
		// One physics step is 1 / fps in fixed point: at 20 fps it is 1048576 / 20 = 52428.
		long physicsStep = (unit * unit) / fpsFixed;
		physicsClock += physicsStep;
		if (physicsClock > unit) {
			physicsClock -= unit;
		}
		// When the splash finishes, car physics is switched on and countdown cleared, which lets
		// advanceCars start the clock.
		if (showingSplash && splash.finished) {
			Car.physicsEnabled = true;
			showingSplash = false;
			splash = null;
			countdown = 0;
		}
		if (player.wheelAngle > 0) {
			long d = ((3 * unit) / 2) - Math.abs(player.wheelAngle - ((3 * unit) / 2));
			long newPitch = (d << 20) / ((3 * unit) / 2);
			Math.min(unit, newPitch + newPitch);
			long pitch = 0;
		}

		// Key bits reach all cars through the shared carState; places are reordered before bodies
		// move, then track bounds and contacts are applied.
		carState.value = keys;
		updateOrder();

		updateCars(physicsStep);

	}

	private void updateCars(long step) {
		stepBodies(step);
		simulate(step);
	}

	/**
	 * Cập nhật thứ tự các xe đang đua
	 */
	private void updateOrder() {
		// For each pair still racing, the car with more progress takes the smaller racePosition by
		// swapping; equal progress leaves both unchanged.
		for (int i = 0; i < carCount; i++) {
			for (int j = i + 1; j < carCount; j++) {
				if (cars[i].playerControlled || cars[j].playerControlled) {
					continue;
				}
				boolean swap = false;
				long disti = carProgress(i);
				long distj = carProgress(j);
				if (disti < distj) {
					swap = cars[i].racePosition <
							cars[j].racePosition;
				} else if (disti > distj) {
					swap = cars[i].racePosition >
							cars[j].racePosition;
				}
				if (swap) {
					int posi = cars[i].racePosition;
					cars[i].racePosition = cars[j].racePosition;

					cars[j].racePosition = posi;
				}

			}
		}
	}

	private void simulate(long time) {
		keepCarsOnTrack();
		resolveCollisions();
	}

	private void keepCarsOnTrack() {
		long baseWidth = road.sideWidth;
		for (int i = 0; i < cars.length; i++) {
			nearestPoint =
					road.getPositionAt(cars[i].trackDist);
			// The car's outer edge is its offset plus half its width on that side; past the road
			// half-width plus sideWidth, scaled by 20, it is pushed back by the excess.
			long dist = cars[i].offset;
			if (dist > 0) {
				dist += cars[i].bodyWidth / 2;
			} else {
				dist -= cars[i].bodyWidth / 2;
			}
			long dl = (road.roadWidth / 2 + baseWidth) * 20;
			if (Math.abs(dist) > dl) {
				dist = Math.abs(dist) - dl;
				long dx = cars[i].position.x - nearestPoint.x;
				long dz = cars[i].position.z - nearestPoint.z;
				// The push runs along the unit vector from the nearest centre-line point to the
				// car, applied in fixed point with a shift of 20.
				correction = new Vector3(dx, 0, dz);
				correction.normalize();
				cars[i].position.x -= ((dist * correction.x) >> 20);
				cars[i].position.z -= ((dist * correction.z) >> 20);
				// Mode-0 cars lose one unit of speed per frame while above three units, and get
				// effect 1 on the negative-offset side and 2 otherwise.
				if (cars[i].mode == 0) {
					if (cars[i].speed > 3 * unit) {
						cars[i].speed -= unit;
					}

					if (cars[i].offset < 0) {
						cars[i].addEffect(1);
					} else {
						cars[i].addEffect(2);
					}

				}
			}
		}
	}

	private void resolveCollisions() {
		for (int i = 0; i < cars.length; i++) {
			for (int j = i + 1; j < cars.length; j++) {
				long compZdist, compXdist;
				compXdist = Math.abs(cars[j].position.x - cars[i].position.x);
				compZdist = Math.abs(cars[j].position.z - cars[i].position.z);
				long compensation = 3;
				// Overlap is tested on x and z separately, with a reach of (depth + height) / 3
				// per car, summed over both cars.
				if (compXdist <
						(((cars[j].bodyDepth + cars[j].bodyHeight) / compensation) +
								((cars[i].bodyDepth + cars[i].bodyHeight) / compensation)) &&
						compZdist <
								(((cars[j].bodyDepth + cars[j].bodyHeight) / compensation) +
										((cars[i].bodyDepth + cars[i].bodyHeight) / compensation))) {
					cars[i].boosting = true;
					cars[j].boosting = true;
					relative.set(cars[i].position);
					relative.subtract(cars[j].position);
					// relative points from j to i; a positive dot with j's direction means i is
					// ahead of j, so j gets boostCancel, otherwise i does.
					long vtDotDir = relative.dot(cars[j].direction);
					if (vtDotDir > 0) {
						cars[j].boostCancel = true;
					} else {
						cars[i].boostCancel = true;
					}
				}
			}
		}
	}

	 private void accumulateTiming(long elapsed){
		// Steps over one second are not counted. With 10 frames over 461370 (0.44 s), (10 << 40) /
		// 461370 is about 22.7 fps in 20-bit fixed point.
		if (elapsed > unit) {
			return;
		}
		totalTime += elapsed;
		sampleCount++;
		fpsFixed = (sampleCount << 40) / totalTime;
	  }

	 private void drawWorld(Graphics g){
		world.render(g);
		drawHud(g);
	 }

	 private void drawHud(Graphics g) {
		int fillColor = 0;
		int leftEdgeX = 0;
		int remainingTime = 0;
		if (mode == 0) {
			g.setColor(0x929292);
			g.fillRoundRect(2, 5, 240, (smallDigits.getHeight() * 2), 5, 5);
			g.setColor(0x000000);
			g.fillRoundRect(2 + 1, 5 + 1, 240, (smallDigits.getHeight() * 2) - 2, 5, 5);
		}

		//vẽ thời gian
		if (mode == 0) {
			int timeDisplayStart = 0;
			if (lapLimit <= 0) {
				// Timed races count down to zero; lap races show elapsed time.
				timeDisplayStart = timeLimit - raceTime;
				if (timeDisplayStart < 0) {
					timeDisplayStart = 0;
				}
			} else {
				timeDisplayStart = raceTime;
			}
			drawTime(g, timeDisplayStart, 149, 8);
		}

		if (mode == 0) {
			hudFont.setColor(0xffc81b);
			drawPlace(g, (player.racePosition - 1), (16 * 12) - 5, 5 - 2);
			hudFont.setColor(0xffffff);
			// 1025 / 320 gives a 3 pixel vertical nudge.
			int textPadding = 1025 / screenHeight;
			hudFont.drawText(12, 5 + textPadding, "LAP", g,
					Graphics.LEFT | Graphics.TOP);
			hudFont.setColor(0xffc81b);
			int lapX = 12 + hudFont.measure("LAP ", false);
			int currentLap;
			// The lap shown never exceeds lapLimit, since lap reaches lapLimit + 1 on finishing.
			currentLap = player.lap > lapLimit ? lapLimit : player.lap;
			hudFont.drawText(lapX, 5 + textPadding, currentLap + "/" + lapLimit, g,
					Graphics.LEFT);
		}
		if (showingSplash) {
			splash.paint(g,
					(g.getClipWidth() / 2),
					(g.getClipHeight() / 2));
		}
		if (mode == 0) {
			g.translate(64, 95);
			int baseLineY = g.getClipHeight() - dashImage.getHeight();
			baseLineY = 205;
			g.drawImage(dashImage, 176, baseLineY, Graphics.RIGHT | Graphics.BOTTOM);
			// Mô phỏng kim đồng hồ
			long curSpeed = (Math.abs(player.speed)) * 36 / 10;
			long maxSpeed = Math.abs(player.getMaxSpeed() * 36 / 10);

			long stepCount = (player.speed > 0) ? (maxSpeed / 6) : (maxSpeed / 1);
			long pceta = curSpeed % stepCount;
			long needleStartAngle = 388;
			long needleEndAngle = 439;
			if (curSpeed > stepCount) {
				needleStartAngle -= 120;
				needleEndAngle -= 120;
			}
			// Angles are written in hundredths and turned into fixed point, so 388 becomes 3.88
			// units.
			needleStartAngle *= unit;
			needleStartAngle /= 100;
			needleEndAngle *= unit;
			needleEndAngle /= 100;
			//SpeedoMeter
			long angle = (needleStartAngle -
					(needleEndAngle * pceta) / stepCount);
			// The needle eases a quarter of the gap each frame: from 2.0 toward 3.0 it shows 2.25.
			if (smoothedAngle == unit * 1000) {
				smoothedAngle = angle;
			}
			smoothedAngle = smoothedAngle +
					((angle - smoothedAngle) / 4);
			angle = smoothedAngle;

			int indX = 0;
			int indY = 0;
			// At 240 x 320, the needle runs from radius 13 to 22 around (151, 181).
			long indXR = 5280 / screenWidth;
			long indXP = 3168 / screenWidth;
			int nx = 176 - (6160 / screenWidth);
			int ny = (205 - (7175 / screenHeight));
			ny = ny - 2;
			int outX = (int) (nx + ((FixedMath.cos(angle) * indXR) >> 20));
			int outY = (int) (ny - ((FixedMath.sin(angle) * indXR) >> 20));
			int outXT = (int) (nx + ((FixedMath.cos(angle) * indXP) >> 20));
			int outYT = (int) (ny - ((FixedMath.sin(angle) * indXP) >> 20));
			// Drawn black, then white one pixel up and left, for an outlined needle.
			g.setColor(0);
			g.drawLine(outXT, outYT, outX, outY);
			g.setColor(0xffffff);
			g.drawLine(outXT - 1, outYT - 1, outX - 1, outY - 1);
			// Hiển thị tốc độ
			drawLargeDigits(g, (int) (curSpeed >> 20), 176 - (6160 / screenWidth) + 1, (205 - (3168 / screenWidth) * 3) + (1025 / screenHeight) + 2, true);
			// Undoes the translate and resets the clip to 240 by 300.
			g.translate(-64, -95);
			g.setClip(0, 0, 240, 300);
		}
	}

	private void drawTime(Graphics g, int time, int px, int py) {
		// time is in ms: 83450 gives 1 min, 23 s and 45 hundredths. Fields are drawn right to
		// left, with the glyph at offset 50 (cell 10 of the 5 px strip) as the separator.
		int min = time / 1000 / 60,
				sec = (time / 1000) % 60,
				mu = (time / 10) % 100;
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();
		px -= 10;
		drawDigits(g, mu, px, py, mu < 10);
		px -= 10;
		g.setClip((px), (py), 5, smallDigits.getHeight());
		g.drawImage(smallDigits, (px) + -50, py, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, clipw, cliph);

		px -= 5;
		drawDigits(g, sec, px, py, sec < 10);
		px -= 10;
		g.setClip((px), (py), 5, smallDigits.getHeight());
		g.drawImage(smallDigits, (px) + -50, py, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, clipw, cliph);

		px -= 5;
		drawDigits(g, min, px, py, min < 10);
	}

	/**
	 * Each digit is picked by shifting the strip left by digit * 5 px behind a 5 px clip, working
	 * right to left. With hasZero, num = 2 adds a leading 0, so 7 draws 07; without it, 7 draws 7.
	 * The do-while draws 0 as one glyph.
	 */
	private void drawDigits(Graphics g, int number, int px, int py, boolean hasZero) {
		int cliph = g.getClipHeight();
		int clipw = g.getClipWidth();
		int digitWidth = 5;
		int h1 = 0;
		int num = 0;
		if (hasZero) {
			num = 1 + 1;
		}
		do {
			int digit = number % 10;
			g.setClip((px), (py), digitWidth, smallDigits.getHeight());
			g.drawImage(smallDigits, (px) + -(digit * digitWidth), py, Graphics.TOP | Graphics.LEFT);
			px -= digitWidth;
			number /= 10;
			if (number == 0) {
				--num;
			}
		} while (number > 0 || num > 0);
		g.setClip(0, 0, clipw, cliph);
	}

	/**
	 * Same strip lookup on largeDigits; numLen reaches 0 when number empties, so only the number's
	 * own digits are drawn, for example 123 as three glyphs.
	 */
	private void drawLargeDigits(Graphics g, int number, int px, int py, boolean hasZero) {
		int cliph = g.getClipHeight();
		int clipw = g.getClipWidth();
		int digitWidth = 5;
		int h1 = 0;
		int numLen = 0;
		if (hasZero) {
			numLen = 1;
		}
		do {
			int digit = number % 10;
			g.setClip((px), (py), digitWidth, largeDigits.getHeight());
			g.drawImage(largeDigits, (px) + -(digit * digitWidth), py, Graphics.TOP | Graphics.LEFT);
			px -= digitWidth;
			number /= 10;
			if (number == 0) {
				--numLen;
			}
		} while (number > 0 || numLen > 0);
		g.setClip(0, 0, clipw, cliph);
	}

	private void drawPlace(Graphics g, int number, int px, int py) {
		int cliph = g.getClipHeight();
		int clipw = g.getClipWidth();
		int glyphWidth = 8;
		int h1 = 0;
		// number picks an 8 px cell of separatorImage, drawn slightly raised; then image columns
		// 48 to 61 are drawn just right of it.
		g.setClip(px, py - ((5 * cliph) / screenHeight) + 3, glyphWidth, separatorImage.getHeight());
		g.drawImage(separatorImage, (px) + -(number * glyphWidth), py - ((5 * cliph) / screenHeight) + 3, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, clipw, cliph);

		glyphWidth = 14;
		g.setClip(px + 8, py, glyphWidth, separatorImage.getHeight());
		g.drawImage(separatorImage, (px) + -40, py, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, clipw, cliph);
	}

	final void loadConfig(DataTable config) {
		// Of the keys read here, only basic.fps, cam.fk and cam.sk are stored in fields.
		targetFps = config.getInt("basic.fps");
		config.getLong("cam.deb");
		config.getLong("cam.dev");
		config.getLong("cam.hb");
		config.getLong("cam.dt");
		config.getLong("cam.ht");
		config.getLong("cam.hk");
		config.getLong("cam.sf");
		cameraFriction = config.getLong("cam.fk");
		cameraSpring = config.getLong("cam.sk");
		config.getLong("ass.of");
		config.getLong("ass.ok");
		config.getLong("ass.rd");
		config.getLong("ass.rm");
		config.getIntArray("ass.surfacemap");
		config.getIntArray("ass.surfacemap1");
		config.getInt("ass.supportfly");
	}

	public final void requestExit(int code) {
		// forceFinish does nothing if the race has already finished; otherwise it ranks the player
		// last.
		gameOver = true;
		exitCode = code;
		forceFinish();
	}

	/**
	 * The first call opens the overlay. A later call while overlay.slideX is 0 starts it closing.
	 */
	public final void showOverlay() {
		if (overlay == null) {
			overlay = new MenuScreen(host, this);
		} else if (overlay.slideX == 0) {
			overlay.confirming = true;
			overlay.action = 1;
		}
	}


	public final void addBody(PhysicsBody node) {
		// A body already in a slot is ignored. When every slot is used, the array doubles, keeping
		// the old slots, so the search below finds a free one.
		if (node.groundIndex >= 0) {
			return;
		}
		if (activeCount == bodies.length) {
			PhysicsBody[] grown = new PhysicsBody[bodies.length * 2];
			System.arraycopy(bodies, 0, grown, 0, bodies.length);
			bodies = grown;
		}
		// Scanning from nextFree finds the lowest free slot, keeping every slot below nextFree
		// occupied.
		for (int i = nextFree; i < bodies.length; ++i) {
			if (bodies[i] == null) {
				node.groundIndex = i;
				bodies[i] = node;
				++activeCount;
				nextFree = i + 1;
				if (i > lastActive) {
					lastActive = i;
				} else if (i < firstActive) {
					firstActive = i;
				}
				return;
			}
		}
	}


	public final void removeBody(PhysicsBody node) {
		// Frees the slot and marks the body with -1. The active range shrinks only when the
		// removed slot is at one of its ends, and then by one, so stepBodies still meets inner
		// nulls.
		if (node.groundIndex < 0) {
			return;
		}
		bodies[node.groundIndex] = null;
		if (node.groundIndex == lastActive) {
			--lastActive;
		} else if (node.groundIndex == firstActive) {
			++firstActive;
		}
		if (node.groundIndex < nextFree) {
			nextFree = node.groundIndex;
		}
		--activeCount;
		node.groundIndex = -1;
	}

	private void stepBodies(long step) {
		long physicsScale = 0;
		// Walks only firstActive..lastActive and skips empty slots.
		for (int i = firstActive; i <= lastActive; ++i) {
			PhysicsBody node = bodies[i];
			if (node != null) {
				node.update(step);
			}
		}
	}


}
