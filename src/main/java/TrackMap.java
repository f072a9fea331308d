import java.io.InputStream;

/**
 * The road the race runs on. A course file (/course0.txt short, /course1.txt long) starts with a
 * line "N J" and then has one line per 256-unit segment: the world x and z of the road centre
 * where the segment starts. The first N lines are the lap; the lines after them are the start
 * run, the road from the grid onto the lap, for segments J, J + 1, ... (its last line only ends
 * the segment before it). Track 0 is the lap below J joined to that run; tracks 1 and 2 are the
 * short and long laps. Cars run toward decreasing position, so a segment runs from the point of
 * the next one to its own. The road is flat, at height 0; a lateral unit is two world units.
 */
public final class TrackMap {
	public static TrackMap instance = new TrackMap();
	/** Front-left, front-right, rear-left, rear-right wheel of the car last given to updateWheels. */
	public static Vector3[] wheelPoints = {new Vector3(), new Vector3(), new Vector3(), new Vector3()};
	/**
	 * Road points of track 0, 1 and 2 (x and y hold the world x and z), each with one more point
	 * ending its last segment.
	 */
	private static SpriteFrame[][] roads = new SpriteFrame[3][];
	/** Road heading of each segment, in the race direction. */
	private static int[][] headings = new int[3][];
	/** Course whose start run track 0 holds. */
	private static int course;
	/** Half-lap gate of the short and the long course. */
	private static final int[] halfLapGates = {38912, 67584};
	/** Half width of the road either side of its centre, in lateral units. */
	private static final int WIDTH = 150;
	/** Wheels as lateral and forward offsets from the car's place, in world units. */
	private static final int[] wheelOffsets = {-22, 60, 22, 60, -22, -10, 22, -10};

	private SpriteFrame[] road;
	private int[] heading;
	private int segments;
	private int halfLapGate;
	private int foundPosition;
	private int foundOffset;

	/** Loads course 0 (short, levels 1-2) or 1 (long, levels 3-4): its lap and the start run. */
	public static void loadZones(int c) {
		int[] v = readNumbers("/course" + c + ".txt");
		int lapSegments = v[0];
		int join = v[1];
		SpriteFrame[] lap = new SpriteFrame[lapSegments + 1];
		// The lines after the lap extend the run. With N 40, J 5 and 6 more lines, the run has 11
		// points: lap points 0 to 4, 6 read points, and the last ends segment 9.
		SpriteFrame[] run = new SpriteFrame[join + (v.length - 2 - lapSegments * 2) / 2];
		for (int i = 0; i < lapSegments; i++) {
			// Both widths are 150 * 34 = 5100; updateWheels divides by 34 to get 150 lateral
			// units.
			lap[i] = new SpriteFrame(v[2 + i * 2], v[3 + i * 2], 0, 0, 0, WIDTH * 34, WIDTH * 34, 0);
		}
		// The closing point is the lap's first, so the last segment ends where the lap begins.
		lap[lapSegments] = lap[0];
		for (int i = 0; i < run.length; i++) {
			// At i = J, k points at the first line after the lap.
			int k = 2 + (lapSegments + i - join) * 2;
			run[i] = i < join ? lap[i] : new SpriteFrame(v[k], v[k + 1], 0, 0, 0, WIDTH * 34, WIDTH * 34, 0);
		}
		// Track t is course t - 1. Loading either course replaces track 0 with that course's run.
		roads[c + 1] = lap;
		headings[c + 1] = headingsOf(lap);
		roads[0] = run;
		headings[0] = headingsOf(run);
		course = c;
	}

	private static int[] headingsOf(SpriteFrame[] r) {
		int[] h = new int[r.length - 1];
		for (int i = 0; i < h.length; i++) {
			// Heading of the move from the next point to this one. Movement along +z gives
			// atan2(0, 256) = 1024, so heading 0.
			h[i] = 1024 - Trig.atan2(r[i].x - r[i + 1].x, r[i].y - r[i + 1].y) & 4095;
		}
		return h;
	}

	private static int[] readNumbers(String name) {
		// More than 2048 numbers, a missing file or a read error all reach the catch and fail with
		// the file's name.
		int[] v = new int[2048];
		int n = 0;
		try {
			InputStream in = TrackMap.class.getResourceAsStream(name);
			int value = 0;
			int sign = 0;
			for (int ch = in.read(); ; ch = in.read()) {
				if (ch >= '0' && ch <= '9') {
					value = value * 10 + ch - '0';
					if (sign == 0) {
						sign = 1;
					}
				} else if (ch == '-') {
					sign = -1;
				} else {
					if (sign != 0) {
						v[n++] = value * sign;
					}
					value = 0;
					sign = 0;
					// The end of the stream (-1) counts as a separator, so the last number is
					// stored before the loop stops.
					if (ch < 0) {
						break;
					}
				}
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(name);
		}
		int[] out = new int[n];
		System.arraycopy(v, 0, out, 0, n);
		return out;
	}

	/** The long course's finish-bonus gate. */
	public static int getFinishGate() {
		return 34816;
	}

	/** Angle from a toward b by f/256, the short way round. */
	public static int lerpWrapped(int a, int b, int f) {
		// a 4000, b 100, f 128: the short way is +196, and 4000 + 98 wraps to 2.
		return a + signedAngleDiff(a, b) * f / 256 & 4095;
	}

	/** b - a folded into -2048..2048. */
	public static int signedAngleDiff(int a, int b) {
		int d = b - a & 4095;
		// Exactly half a turn stays +2048.
		return d > 2048 ? d - 4096 : d;
	}

	public static int angleDistance(int a, int b) {
		int d = signedAngleDiff(a, b);
		return d < 0 ? -d : d;
	}

	/** 0: the run from the grid onto the lap; 1: the short lap; 2: the long lap. */
	public final void setTrack(int t) {
		if (roads[t] == null) {
			// Track 1 loads course 0 and track 2 course 1; either also resets track 0.
			loadZones(t - 1);
		}
		road = roads[t];
		heading = headings[t];
		segments = road.length - 1;
		// Track 0 uses the gate of the course whose run it holds.
		halfLapGate = halfLapGates[t == 0 ? course : t - 1];
	}

	private int index(int seg) {
		seg %= segments;
		// Wraps negative segments too: with 40 segments, -1 gives 39.
		return seg < 0 ? seg + segments : seg;
	}

	public final int positionSegmentStart(int pos) {
		// 1000 gives 768.
		return pos & ~255;
	}

	public final int wrapPosition(int pos) {
		pos %= segments << 8;
		// With 40 segments the modulus is 10240, and -256 gives 9984.
		return pos < 0 ? pos + (segments << 8) : pos;
	}

	public final int segmentAngle(int pos) {
		return heading[index(pos >> 8)];
	}

	/**
	 * x, y: world x and z where the segment starts; height and offsetX: the road's left and right
	 * widths (34 per lateral unit); offsetY: its racing line.
	 */
	public final SpriteFrame getSegment(int seg) {
		return road[index(seg)];
	}

	public final int getSegmentSlope(int seg) {
		// The car-angle form, 2048 minus the heading, that updateWheels takes.
		return 2048 - heading[index(seg)] & 4095;
	}

	/** True when heading points against the race direction at pos. */
	public final boolean isWrongWay(int pos, int heading) {
		// More than a quarter turn off the road heading.
		return angleDistance(segmentAngle(pos), heading) > 1024;
	}

	/** The lap line. */
	public final int getLapLine() {
		return 9984;
	}

	/** The half-lap gate. */
	public final int getHalfLapGate() {
		return halfLapGate;
	}

	/**
	 * Nearest road place to x, z among count segments taken outward from segment from: leaves its
	 * track position and lateral offset in foundPosition and foundOffset, returns its segment.
	 */
	private int nearest(int x, int z, int from, int count) {
		long best = Long.MAX_VALUE;
		int found = 0;
		for (int k = 0; k < count; k++) {
			// Visits from, from - 1, from + 1, from - 2 and so on outward.
			int i = index(from + ((k & 1) == 0 ? k >> 1 : -(k + 1 >> 1)));
			SpriteFrame a = road[i];
			// The extra closing point gives the last segment its end.
			SpriteFrame b = road[i + 1];
			long dx = b.x - a.x;
			long dz = b.y - a.y;
			long wx = x - a.x;
			long wz = z - a.y;
			// The projection along the segment in 256ths. Consecutive road points must differ, or
			// this divides by zero.
			long f = (wx * dx + wz * dz) * 256 / (dx * dx + dz * dz);
			// Clamped to the segment, so the position never reaches the next segment.
			f = f < 0 ? 0 : f > 255 ? 255 : f;
			long px = wx - dx * f / 256;
			long pz = wz - dz * f / 256;
			// On a tie the strict < keeps the earlier segment, the one nearer from.
			if (px * px + pz * pz < best) {
				best = px * px + pz * pz;
				found = i;
				foundPosition = (i << 8) + (int) f;
				// The cross product over the length gives world units off the centre, halved to
				// lateral units. Trig.sqrt is scaled by 64, so >> 6 gives the plain length. At
				// heading 0, a point 20 to +x gives +10.
				foundOffset = (int) ((wz * dx - wx * dz) / (Trig.sqrt((int) (dx * dx + dz * dz)) >> 6) / 2);
			}
		}
		return found;
	}

	/**
	 * Nearest road place to point, searched from hintPos: its track position and lateral offset go
	 * to hit; point.y becomes the road height and rot.x its pitch.
	 */
	public final void locatePosition(Vector3 point, Vector3 rot, int hintPos, HitResult hit) {
		// Every segment is searched; the hint only sets the order, and so decides ties.
		nearest(point.x, point.z, hintPos >> 8, segments);
		hit.position = foundPosition;
		hit.offset = foundOffset;
		point.y = 0;
		rot.x = 0;
	}

	/** World place at pos, lateral units off the centre, and the road's orientation there. */
	public final void computeTrackState(int pos, int lateral, Vector3 outPoint, Vector3 outRot) {
		computePoint(pos, outPoint);
		int h = segmentAngle(pos);
		// (cos h, -sin h) is square to the heading. At heading 0, lateral 10 moves 20 to +x, the
		// sign locatePosition gives.
		outPoint.x += Trig.cos(h) * lateral * 2 / 4096;
		outPoint.z -= Trig.sin(h) * lateral * 2 / 4096;
		outRot.x = 0;
		outRot.y = h;
		outRot.z = 0;
	}

	public final void computePoint(int pos, Vector3 out) {
		int i = index(pos >> 8);
		SpriteFrame a = road[i];
		SpriteFrame b = road[i + 1];
		// Integer lerp by pos & 255 between this point and the next.
		out.x = a.x + (b.x - a.x) * (pos & 255) / 256;
		out.y = 0;
		out.z = a.y + (b.y - a.y) * (pos & 255) / 256;
	}

	/**
	 * Places wheelPoints for a car at x, z whose angle is 2048 minus its heading, near track
	 * position pos. Returns a bit per wheel that is off the road, 0 when all four are on it.
	 */
	public final int updateWheels(int x, int z, int angle, int pos) {
		// 2048 - angle turns the given angle back into the heading.
		int sin = Trig.sin(2048 - angle);
		int cos = Trig.cos(2048 - angle);
		int off = 0;
		for (int w = 0; w < 4; w++) {
			Vector3 p = wheelPoints[w];
			// Lateral offset along (cos, -sin) and forward offset along (sin, cos) of the heading,
			// both scaled by 4096.
			p.x = x + (cos * wheelOffsets[w * 2] + sin * wheelOffsets[w * 2 + 1]) / 4096;
			p.z = z + (-sin * wheelOffsets[w * 2] + cos * wheelOffsets[w * 2 + 1]) / 4096;
			// The road is flat: every wheel's road is as high as the car's.
			p.y = 0;
			// Only pos's segment and one either side are searched, so pos must be near the wheel.
			SpriteFrame s = road[nearest(p.x, p.z, pos >> 8, 3)];
			// Compared against the widths of the segment found, in lateral units.
			if (foundOffset < -s.height / 34 || foundOffset > s.offsetX / 34) {
				off |= 1 << w;
			}
		}
		return off;
	}
}
