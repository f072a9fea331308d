/*
 * Loads four car meshes from a packed model file into the shared carParts slots, and builds
 * thirteen shared appearances whose textures come from a separate texture file. loadTextures picks
 * a texture per appearance slot through pairTable. For white variants it recolours the texture's
 * palette and paints two rectangles white. checkCollisions turns six body points of the player's
 * car into world coordinates, then tests them against each racer whose active and pitState fields
 * are both 1, and changes that racer's fields on overlap. Instances carry per-car fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class CarView extends Transform2 {
	static final int[] slotTypes;
	/**
	 * Filled in chunk order by loadModelData, so entry i holds the i-th model chunk of the file.
	 */
	static final MeshData[] carParts;
	/**
	 * Slot k takes the texture described by pair k of pairTable, because findTextureSlot returns
	 * the pair index.
	 */
	static final Appearance[] appearances;
	static final int[] pairTable;
	/**
	 * Indexed by texture type. The first eight ints are two x, y, width, height rectangles painted
	 * white, and the ints from index 8 onward go to GameHud.patchPaletteChunk. Only types 2 to 6
	 * have a white pair in pairTable, and they are exactly the non-null rows.
	 */
	static final int[][] textureRects;
	public int steer;
	public int trackPosition;
	public int lateralOffset;
	public int speed;
	public int lapCount;
	public Vector3 position2;
	public int lapTime;
	public int active;
	public Vector3 heading;
	public static final int[][] carSpecs;
	private Point3 physics;
	/**
	 * Six points in the car's own frame. Element 0 runs along the heading and element 1 runs
	 * sideways. checkCollisions gives the last pair, with first value 79, its own branch.
	 */
	private static final int[][] collisionOffsets;
	/**
	 * Scratch output of checkCollisions, overwritten on every call.
	 */
	private static int[] worldX;
	private static int[] worldZ;
	static {
		slotTypes = new int[] {
			0, 0, 2, 2, 1, 1, 1, 1, 0, 0, 2, 2, 3
		};
		carParts = new MeshData[] {
			new MeshData(), new MeshData(), new MeshData(), new MeshData()
		};
		appearances = new Appearance[13];
		Material material = new Material();
		PolygonMode polygonMode = new PolygonMode();
		CompositingMode compositingMode = new CompositingMode();
		// Material.AMBIENT and Material.DIFFUSE set to -1, which is 0xFFFFFFFF, opaque white.
		material.setColor(1024, -1);
		material.setColor(2048, -1);
		// 64 is CompositingMode.ALPHA, so texture alpha blends with the frame.
		compositingMode.setBlending(64);
		Appearance appearance;
		// All thirteen appearances share one material, polygon mode and compositing mode, so a
		// change to any of them affects every slot. Only the texture differs per slot.
		for (int i = appearances.length - 1; i >= 0; i--) {
			appearance = new Appearance();
			appearance.setMaterial(material);
			appearance.setPolygonMode(polygonMode);
			appearance.setCompositingMode(compositingMode);
			appearances[i] = appearance;
		}

		// pairs of (texture type, white variant flag), one pair per appearance slot
		pairTable = new int[] {
			0, 0, 1, 0, 2, 1, 2, 0, 3, 0, 3, 1, 4, 0, 4, 1, 5, 0, 5, 1, 6, 1, 6, 0, 7, 0
		};
		textureRects = new int[][] {
			null, null, new int[] {
				29, 73, 3, 15, 84, 105, 3, 15, 4312, 14211072, 15790080, 14155952, 
				2168, 4672514, 2192, 8423168, 4280, 12369665, 2136, 7895048, 4256, 
				11579392, 5791992, 12630160, 12611632, 248, 16316664, 248
			}, new int[] {
				9, 72, 5, 18, 103, 104, 5, 18, 16277648, 455, 
				13633656, 98, 13512032, 856160, 15320528, 11251455
			}, new int[] {
				9, 72, 5, 18, 103, 104, 5, 18, 10948608, 262827, 
				7742484, 1841764, 15679744, 299603, 16285446, 
				16572932, 16240401, 16544276, 12557348, 12341789, 8496851, 
				13750604, 9068396, 9868986
			}, new int[] {
				48, 72, 3, 15, 68, 104, 3, 15, 15278596, 184, 
				9572101, 6256, 5180677, 90, 4670588, 10634837, 
				9279400, 12029845, 15297877, 6974167, 8993867, 4861266, 
				9208657, 12288081
			}, new int[] {
				30, 73, 3, 15, 85, 105, 3, 15, 32832, 13107200, 
				26680, 8912896, 544816, 9961472, 14360, 6488320, 
				14704640, 216, 5797888, 10496136, 9990144, 7143648, 
				546864, 8388608
			}, null
		};
		carSpecs = new int[][] {
			{
				1000, 1000, 1000, 1000, 226
			}, {
				1000, 975, 1300, 1300, 223
			}, {
				980, 1400, 650, 850, 235
			}, {
				1160, 950, 700, 900, 255
			}, {
				1000, 1005, 1000, 920, 223
			}, {
				1000, 1005, 1000, 950, 224
			}, {
				1050, 990, 800, 1100, 235
			}, {
				1050, 990, 800, 1200, 235
			}, {
				1050, 990, 900, 980, 235
			}, {
				1050, 990, 900, 960, 235
			}, {
				990, 1300, 700, 880, 235
			}, {
				1100, 960, 750, 920, 245
			}, {
				1180, 1200, 1500, 1500, 274
			}
		};
		collisionOffsets = new int[][] {
			{
				- 19, 22
			}, {
				- 19, - 22
			}, {
				35, 24
			}, {
				35, - 24
			}, {
				79, 25
			}, {
				79, - 25
			}
		};
		worldX = new int[6];
		worldZ = new int[6];
	}
	
	/**
	 * 5500 bytes is the largest chunk the reader can hold, and passing true lets the screen
	 * repaint between models.
	 */
	static void loadCarModels() {
		byte[] scratch = new byte[5500];
		loadModelData(scratch, true);
		System.gc();
	}
	/**
	 * Any exception, including a chunk whose vertex count is above 1138 (3414 / 3), ends loading
	 * silently. Entries not yet reached keep their constructed MeshData.
	 */
	static void loadModelData(byte[] scratch, boolean updateScreen) {
		try {
			short[] positionBuffer = new short[3414];
			byte[] normalBuffer = new byte[3414];
			short[] uvBuffer = new short[2276];
			int[] stripBuffer = new int[4];
			DataReader reader = new DataReader("carmdl.dat");
			for (int modelIdx = 0; modelIdx < 4; modelIdx++) {
				int length = reader.readChunk(scratch);
				DataInputStream stream = new DataInputStream(
				    new ByteArrayInputStream(scratch, 0, length)
				);
				// The first short of each chunk is read and discarded.
				stream.readShort();
				short vertexCount = stream.readShort();
				short triangleCount = stream.readShort();
				short quadCount = stream.readShort();
				// Three indices per triangle and four per quad, each face becoming one strip.
				int[] indexArray = new int[(triangleCount * 3) + (quadCount * 4)];
				int[] lengthArray = new int[triangleCount + quadCount];
				int loop = vertexCount * 3;
				int v;
				for (v = 0; v < loop; v++) {
					positionBuffer[v] = stream.readShort();
				}
				for (v = 0; v < loop; v++) {
					normalBuffer[v] = stream.readByte();
				}
				loop = vertexCount << 1;
				for (v = 0; v < loop; v++) {
					// The extra byte is read only when the first byte is 1, so a coordinate takes
					// one or two bytes of the stream.
					uvBuffer[v] = (short) (stream.readByte() & 255);
					// a coordinate of 1 followed by a non-zero byte stands for 256
					if (uvBuffer[v] == 1 && stream.readByte() != 0) {
						uvBuffer[v] = 256;
					}
				}
				int idxPos = 0;
				int lenPos = 0;
				// Each face record is four shorts; equal third and fourth values mark a triangle.
				// For example (5, 6, 7, 7) yields indices 5, 7, 6 with length 3, while (5, 6, 7,
				// 8) yields the strip 8, 7, 5, 6.
				for (int s = 0; s < lengthArray.length; s++) {
					for (int k = 0; k < 4; k++) {
						stripBuffer[k] = stream.readShort();
					}
					if (stripBuffer[2] == stripBuffer[3]) {
						indexArray[idxPos++] = stripBuffer[0];
						indexArray[idxPos++] = stripBuffer[2];
						indexArray[idxPos++] = stripBuffer[1];
						lengthArray[lenPos++] = 3;
					} else {
						indexArray[idxPos++] = stripBuffer[3];
						indexArray[idxPos++] = stripBuffer[2];
						indexArray[idxPos++] = stripBuffer[0];
						indexArray[idxPos++] = stripBuffer[1];
						lengthArray[lenPos++] = 4;
					}
				}
				VertexBuffer vb = new VertexBuffer();
				vb.setDefaultColor(-1);

				carParts[modelIdx].strips = new TriangleStripArray(
				    indexArray, lengthArray
				);
				// Positions are stored as 2-byte components and scaled by 1/256, so a stored 256
				// is one unit. Texture coordinates use the same scale, which is why the 256 escape
				// above lets them reach exactly 1.0.
				VertexArray vPositions = new VertexArray(vertexCount, 3, 2);
				vPositions.set(0, vertexCount, positionBuffer);
				vb.setPositions(vPositions, 0.00390625f, null);
				VertexArray vNormals = new VertexArray(vertexCount, 3, 1);
				vNormals.set(0, vertexCount, normalBuffer);
				vb.setNormals(vNormals);
				VertexArray vTexCoords = new VertexArray(vertexCount, 2, 2);
				vTexCoords.set(0, vertexCount, uvBuffer);
				vb.setTexCoords(0, vTexCoords, 0.00390625f, null);
				carParts[modelIdx].vertices = vb;
				stream.close();
				// Repainting after each model lets a loading screen advance during the load.
				if (updateScreen) {
					Screen.instance.repaint();
					Screen.instance.serviceRepaints();
				}
			}
			reader.close();
		} catch (Exception e) {
			return;
		}
	}
	/**
	 * Scans pairs from the end and returns the pair index k / 2, or -1 when nothing matches. Each
	 * (type, flag) pair occurs once, so for example type 2 with the white flag returns slot 2.
	 */
	private static int findTextureSlot(int texType, boolean isWhite) {
		int index = -1;
		for (int k = pairTable.length - 2; k >= 0; k -= 2) {
			if (pairTable[k] == texType && (pairTable[k + 1] == 1) == isWhite) {
				index = k >> 1;
				break;
			}
		}
		return index;
	}
	/**
	 * carIndices holds appearance slot numbers (0 to 12), of which the first count are used. The
	 * twelve menu sprites and all current textures are released first.
	 */
	static void loadTextures(int[] carIndices, int count) {
		int currentType;
		for (currentType = 0; currentType <= 11; currentType++) {
			Menu.root.removeChild(Menu.sprites[currentType]);
			Menu.sprites[currentType] = null;
		}
		System.gc();
		Image canvas = null;
		Image canvasImg = null;
		Graphics g = null;
		int imgLen = 0;
		for (int i = appearances.length - 1; i >= 0; i--) {
			appearances[i].setTexture(0, null);
		}
		System.gc();
		int[] uniqueKeys = new int[count];
		for (int k = count - 1; k >= 0; k--) {
			int idx = carIndices[k];
			// Key is type << 8 | flag, e.g. slot 5, pair (3, 1), gives 769. Sorting the keys
			// orders chunk reads by type, and puts a type's plain variant before its white one.
			uniqueKeys[k] = (pairTable[idx << 1] << 8)
			    | pairTable[(idx << 1) + 1];
		}
		uniqueKeys = uniqueSorted(uniqueKeys);
		int numKeys = uniqueKeys.length;
		byte[] scratch = new byte[5500];
		DataReader reader = new DataReader("cartex.dat");
		try {
			currentType = -1;
			for (int i = 0; i < numKeys; i++) {
				int key = uniqueKeys[i];
				boolean isWhite = (key & 1) != 0;
				int type = key >> 8;

				// currentType is the last chunk consumed. From -1 with type 3, chunks 0 to 2 are
				// skipped and then chunk 3 is read, because the reader only moves forward.
				while (currentType < type - 1) {
					reader.skipChunk();
					currentType++;
				}
				// A type needed in both variants is read once. The plain texture is decoded before
				// patchPaletteChunk edits scratch in place.
				if (currentType < type) {
					imgLen = reader.readChunk(scratch);
					canvas = Image.createImage(scratch, 0, imgLen);
					currentType++;
				}
				if (isWhite) {
					if (canvasImg == null) {
						// One 128x128 canvas is created per call and redrawn for every white
						// variant.
						canvasImg = Image.createImage(128, 128);
						g = canvasImg.getGraphics();
					}
					int[] box = textureRects[type];
					GameHud.patchPaletteChunk(scratch, box, 8);
					System.gc();
					canvas = Image.createImage(scratch, 0, imgLen);
					// 4 | 16 is Graphics.LEFT | Graphics.TOP; 16777215 is 0xFFFFFF white.
					g.drawImage(canvas, 0, 0, 4 | 16);
					g.setColor(16777215);
					g.fillRect(box[0], box[1], box[2], box[3]);
					g.fillRect(box[4], box[5], box[6], box[7]);
				}
				// 99 is Image2D.RGB, so no alpha channel is kept in the texture.
				appearances[findTextureSlot(type, isWhite)].setTexture(
				    0, new Texture2D(new Image2D(99, isWhite ? canvasImg : canvas))
				);
			}
			reader.close();
		} catch (Exception e) {
			return;
		}
	}
	// returns the distinct values in ascending order
	private static int[] uniqueSorted(int[] values) {
		// Repeatedly takes the smallest value above the last one emitted. {769, 512, 769} yields
		// 512, then 769, then stops. Only values above -1 and below Integer.MAX_VALUE can appear,
		// and empty input gives an empty array.
		int[] result = new int[values.length];
		int size = 0;
		int threshold = -1;
		int next;
		do {
			next = Integer.MAX_VALUE;
			for (int k = 0; k < values.length; k++) {
				int v = values[k];
				if (v < next && v > threshold) {
					next = v;
				}
			}
			if (next != Integer.MAX_VALUE) {
				result[size++] = next;
				threshold = next;
			}
		} while (next != Integer.MAX_VALUE);
		int[] trimmed = new int[size];
		System.arraycopy(result, 0, trimmed, 0, size);
		return trimmed;
	}
	CarView() {
		position2 = new Vector3();
		heading = new Vector3();
		// The initial 4096 is a unit length. Each product of two trig values is shifted right by
		// 12 to remove one factor of 4096, the same scale checkCollisions divides by.
		physics = new Point3(0, 0, 4096);
		physics.z = Trig.cos(-640);
		physics.y = Trig.sin(-640);
		physics.x = ((Trig.cos(512) * physics.z) >> 12);
		physics.z = ((Trig.sin(512) * physics.z) >> 12);
	}
	public void reset() {
		super.reset();
	}
	/**
	 * Only steer is copied; every other field keeps its value.
	 */
	public final void copyFrom(CarView other) {
		steer = other.steer;
	}
	public static void resetState() {
		Racer.releaseRacers();
		RaceController.stopRace();
		System.gc();
	}
	public static boolean checkCollisions() {
		boolean flagHit = false;
		int heading = 0;
		boolean hasHit = false;
		RaceController player = RaceController.instance;
		int playerHeading = player.rotation.y & 0xFFF;
		// corner points of the player's car in world space
		for (heading = 0; heading < 6; heading++) {
			int tx = collisionOffsets[heading][1];
			int ty = collisionOffsets[heading][0];
			// Rotates each offset by the player's heading, dividing by 4096 to undo the trig
			// scale, then adds the player's position.
			int offsetX = ((Trig.cos(playerHeading) * tx)
			    + (Trig.sin(playerHeading) * ty)) / 4096;
			int offsetZ = ((-Trig.sin(playerHeading) * tx)
			    + (Trig.cos(playerHeading) * ty)) / 4096;
			worldX[heading] = offsetX + player.position.x;
			worldZ[heading] = offsetZ + player.position.z;
		}
		// Eleven racers are checked, skipping any whose active or pitState is not 1.
		for (int r = 0; r < 11; r++) {
			Racer racer = Racer.racers[r];
			if (racer.active != 1) {
				continue;
			}
			if (racer.pitState != 1) {
				continue;
			}
			for (heading = 0; heading < 6; heading++) {
				int racerAngle = racer.rotation.y & 0xFFF;
				int lx = worldX[heading] - racer.position.x;
				int lz = worldZ[heading] - racer.position.z;
				// The reverse rotation puts the point in the racer's frame. The box is ±15 in
				// height, ±25 sideways and -21 to 80 along the racer.
				int localX = ((Trig.cos(racerAngle) * lx)
				    - (Trig.sin(racerAngle) * lz)) / 4096;
				int localZ = ((Trig.sin(racerAngle) * lx)
				    + (Trig.cos(racerAngle) * lz)) / 4096;
				if (((racer.position.y - 15) <= player.position.y)
				    && (player.position.y <= (racer.position.y + 15))
				    && ((-25) <= localX) && (localX <= 25)
				    && ((-21) <= localZ) && (localZ <= 80)) {
					// The sound plays on every overlap, even when the return value stays false.
					Screen.sound.play(14, true);
					// Points 4 and 5 hit with a heading difference under 1280 set hasHit and copy
					// the player's velocity2 into the racer. The racer's targetOffset is set to ±2
					// away from the player's side, and the sign flips when Racer.enabled is set.
					if (heading >= 4) {
						int diff = TrackMap.angleDistance(racerAngle, playerHeading);
						if (((-1) * 1280) < diff && diff < 1280) {
							hasHit = true;
							racer.lapCount = 1;
							racer.heading.copyFrom(player.velocity2);

							if (racer.lateralOffset > player.lateralOffset) {
								racer.targetOffset = 2;
							} else {
								racer.targetOffset = -2;
							}
							if (Racer.enabled) {
								racer.targetOffset *= -1;
							}
						} else {
							if (racer.lapTime < 800) {
								hasHit = true;
								racer.lapCount = 1;
							} else {
								racer.lapCount = 1;
								// lapTime 1200 becomes 1200 * 2 / 3 = 800. At 800 or above the
								// racer keeps going with offset ±6, and below 800 it counts as a
								// hit.
								racer.lapTime = racer.lapTime * 2 / 3;
								racer.heading.x = racer.velocity3.x * 256;
								racer.heading.z = racer.velocity3.z * 256;

								if (racer.lateralOffset > player.lateralOffset) {
									racer.targetOffset = 6;
								} else {
									racer.targetOffset = -6;
								}
								if (Racer.enabled) {
									racer.targetOffset *= -1;
								}
							}
						}
					} else {
						// Contact by points 0 to 3 halves lapTime (1200 to 600) and sets heading
						// to a third of velocity3 × 256, with offset ±7, without setting hasHit.
						racer.lapCount = 1;
						racer.lapTime /= 2;
						racer.heading.x = racer.velocity3.x * 256;
						racer.heading.z = racer.velocity3.z * 256;
						racer.heading.scale(1, 3);

						if (racer.lateralOffset > player.lateralOffset) {
							racer.targetOffset = 7;
						} else {
							racer.targetOffset = -7;
						}
						if (Racer.enabled) {
							racer.targetOffset *= -1;
						}
					}
					// Only the first overlapping point per racer is handled.
					break;
				}
			}
			// The scan stops at the first racer that set hasHit, so several racers can be pushed
			// in one call before that.
			if (hasHit == true) {
				break;
			}
		}
		if (hasHit == true) {
			return true;
		} else {
			return false;
		}
	}
}
