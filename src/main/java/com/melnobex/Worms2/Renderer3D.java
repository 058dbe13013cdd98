/*
 * Draws flat-coloured triangle meshes using integer fixed-point matrices. The constructor fills
 * static sine and cosine tables. addAngleX, addAngleY and addAngleZ queue rotations, and
 * buildRotation or translate fold them into the matrix at stackTop. render runs each vertex
 * through that matrix into projected, projects each face's three corners with projectOrtho or
 * projectPerspective as chosen by the static orthographic flag, and fills the triangle. With
 * areaShading set, faces are culled by winding and brightened by their size.
 */
package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

public class Renderer3D
{
	/**
	 * Four quarters of 256 entries, each mirrored from the first by initTables; buildRotation
	 * indexes them with angles kept in 0..1023.
	 */
	static short[] sinTable = new short[1024];
	static short[] cosTable = new short[1024];
  /**
   * Vertices after transformShorts, one {x, y, z} row each, so a mesh may have at most 100
   * vertices.
   */
  short[][] projected = new short[100][3];
  short nearPlane = (short)8;
  short viewScale = (short)750;
  short mode = 0;
  /**
   * Screen point that the model origin maps to; both projections add it last.
   */
  int centerX = 80;
  int centerY = 80;
  /**
   * Face i uses row i*3, so a mesh may have at most 167 faces, since 166*3 = 498 is the last row
   * that fits.
   */
  short[][] triangleVerts = new short[500][6];
  short lightX = 0;
  short lightY = 0;
  short lightZ = 0;
  /**
   * Only the entry at stackTop is read or written by the methods here.
   */
  int[][][] matrixStack = new int[20][4][4];
  int[][] scratchMatrix = new int[4][4];
  short stackTop = 0;
  int angleX = 0;
  int angleY = 0;
  int angleZ = 0;
  static short[][] workMatrix = new short[4][4];
  /**
   * Right shift applied to the face area before it becomes a brightness; at 0, the raw area is
   * used up to the cap of 104.
   */
  int shadeShift;
  static boolean orthographic = false;
  static boolean areaShading = false;
  short[] projResult = new short[2];
  int tmpX;
  int tmpY;
  long projX;
  long projY;
  long depthScale;
  long fixedScale;
  int sinY;
  int cosY;
  int sinZ;
  int cosZ;
  int sinX;
  int cosX;
  int shade = 0;
  short[] projPoint = new short[2];
  /**
   * Static scratch state shared by factorial, fixedPow, sinFixed, cosFixed and initTables.
   */
  static int tableIndex;
  static int phaseStep = 102943;
  static int phase = 0;
  static int termCount = 5;
  static int loopIndex;
  static long sign;
  static long term;
  static long accum;
  static int iterIndex = 0;
  static long runValue = 0L;
  static long runProduct = 0L;

  public Renderer3D()
  {
    initTables();
  }

  short[] projectPerspective(short x, short y, short z)
  {
    // fixedScale = 750 << 8 = 192000 and depthScale = 2^24 / (z + 192000), and the product is
    // shifted down 32 bits. Example: x = 1000, z = 0 gives depthScale 87, and 1000*192000*87 >> 32
    // = 3, plus centerX 80 gives 83. Larger z pulls points toward the centre, and z must never
    // equal -fixedScale.
    this.fixedScale = this.viewScale;
    this.fixedScale <<= 8;
    this.depthScale = (z + this.fixedScale);
    this.depthScale = 16777216L / this.depthScale;
    this.projX = (x * this.fixedScale * this.depthScale);
    this.projY = (y * this.fixedScale * this.depthScale);
    this.projResult[0] = (short)(int)((this.projX >> 32) + this.centerX);
    this.projResult[1] = (short)(int)((this.projY >> 32) + this.centerY);
    // Both projection methods return the shared projResult array, so each caller copies the two
    // values out before projecting again.
    return this.projResult;
  }

  short[] projectOrtho(short x, short y, short z) {
    // Ignores z and scales by viewScale / 2^18: x = 1000 gives 750000 >> 18 = 2, so 82 on screen.
    this.tmpX = (x * this.viewScale >> 18);
    this.tmpY = (y * this.viewScale >> 18);
    this.projResult[0] = (short)(this.tmpX + this.centerX);
    this.projResult[1] = (short)(this.tmpY + this.centerY);
    return this.projResult;
  }

  // Transforms vertex rows by the matrix (1.0 == 32768); the list ends at a row starting with 32767
  void transformShorts(int[][] matrix, short[][] src, short[][] dst)
  {
    short col = 0;
    int offset = 0;
    short row = 0;
    try {
      while (src[row][0] != 32767)
      {
        for (col = 0; col < 3; col = (short)(col + 1))
        {
          // Row vector times matrix; the translation row is shifted up 15 bits so it adds plain
          // units after the final >> 15. Example: identity with translation 10 turns x = 5 into
          // 15.
          int sum = matrix[0][col] * src[row][0] + matrix[1][col] * src[row][1] + matrix[2][col] * src[row][2] + (matrix[3][col] << 15);

          dst[row][col] = (short)(sum >> 15);
        }

        row = (short)(row + 1);
      }
    }
    catch (Exception ex)
    {
      // An index error, such as a missing 32767 row or more than 100 vertices, ends the loop here;
      // rows already written stay in dst.
      System.out.println(new StringBuffer().append("Error at: ").append(col).append(",").append(offset).append(",").append(row).toString());
    }
  }

  void multiplyMatrix(int[][] a, int[][] b, int[][] result)
  {
    // Building into a temporary lets result be the same array as a or b, which is how translate
    // and buildRotation call it.
    int[][] temp = new int[4][4];
    for (int i = 0; i < 4; i++)
    {
      for (int j = 0; j < 4; j++)
      {
        int sum = 0;
        for (int k = 0; k < 4; k++)
        {
          sum += a[i][k] * b[k][j];
        }
        // Each product of two fixed-point values is shifted back down 15 bits to stay in the same
        // scale.
        temp[i][j] = (sum >> 15);
      }

    }

    for (int i = 0; i < 4; i++)
    {
      for (int j = 0; j < 4; j++)
      {
        result[i][j] = temp[i][j];
      }

    }

  }

  void translate(int x, int y, int z)
  {
    // The pending rotation goes in first, so the translation is multiplied on after it.
    buildRotation();
    scratchMatrix[0][0] = 32768;
    scratchMatrix[0][1] = 0;
    scratchMatrix[0][2] = 0;
    scratchMatrix[0][3] = 0;
    scratchMatrix[1][0] = 0;
    scratchMatrix[1][1] = 32768;
    scratchMatrix[1][2] = 0;
    scratchMatrix[1][3] = 0;
    scratchMatrix[2][0] = 0;
    scratchMatrix[2][1] = 0;
    scratchMatrix[2][2] = 32768;
    scratchMatrix[2][3] = 0;
    // Translation is stored in plain units in the bottom row, which is how transformShorts adds
    // it.
    scratchMatrix[3][0] = x;
    scratchMatrix[3][1] = y;
    scratchMatrix[3][2] = z;
    scratchMatrix[3][3] = 32768;
    multiplyMatrix(this.matrixStack[this.stackTop], this.scratchMatrix, this.matrixStack[this.stackTop]);
  }

  void setIdentity() {
    this.matrixStack[this.stackTop][0][0] = 32768;
    this.matrixStack[this.stackTop][0][1] = 0;
    this.matrixStack[this.stackTop][0][2] = 0;
    this.matrixStack[this.stackTop][0][3] = 0;
    this.matrixStack[this.stackTop][1][0] = 0;
    this.matrixStack[this.stackTop][1][1] = 32768;
    this.matrixStack[this.stackTop][1][2] = 0;
    this.matrixStack[this.stackTop][1][3] = 0;
    this.matrixStack[this.stackTop][2][0] = 0;
    this.matrixStack[this.stackTop][2][1] = 0;
    this.matrixStack[this.stackTop][2][2] = 32768;
    this.matrixStack[this.stackTop][2][3] = 0;
    this.matrixStack[this.stackTop][3][0] = 0;
    this.matrixStack[this.stackTop][3][1] = 0;
    this.matrixStack[this.stackTop][3][2] = 0;
    this.matrixStack[this.stackTop][3][3] = 32768;
  }

  /**
   * Keeps the angle in 0..1023 with a single wrap, so a delta must lie within -1024..1024.
   * Example: 1000 + 50 gives 26.
   */
  void addAngleX(short delta) {
    this.angleX += delta;
    if (this.angleX > 1023)
      this.angleX -= 1024;
    if (this.angleX < 0)
      this.angleX += 1024;
  }

  void addAngleY(short delta)
  {
    this.angleY += delta;
    if (this.angleY > 1023)
      this.angleY -= 1024;
    if (this.angleY < 0)
      this.angleY += 1024;
  }

  void addAngleZ(short delta) {
    this.angleZ += delta;
    if (this.angleZ > 1023)
      this.angleZ -= 1024;
    if (this.angleZ < 0)
      this.angleZ += 1024;
  }

  // Applies the pending rotation angles to the current matrix and clears them
  void buildRotation()
  {
    this.sinX = sinTable[this.angleX];
    this.sinZ = sinTable[this.angleZ];
    this.sinY = sinTable[this.angleY];
    this.cosX = cosTable[this.angleX];
    this.cosZ = cosTable[this.angleZ];
    this.cosY = cosTable[this.angleY];
    // With all three angles at 0, the tables give sin 32767 and cos 0, so this matrix comes out
    // with 32766 on the diagonal and 0 elsewhere, close to identity; a translate with no pending
    // rotation multiplies by it.
    this.scratchMatrix[0][0] = (this.sinY * this.sinZ >> 15);
    this.scratchMatrix[0][1] = (this.sinY * this.cosZ >> 15);
    this.scratchMatrix[0][2] = (-this.cosY);
    this.scratchMatrix[0][3] = 0;
    this.scratchMatrix[1][0] = (-(this.sinX * this.cosZ) >> 15) + ((this.cosX * this.cosY >> 15) * this.sinZ >> 15);

    this.scratchMatrix[1][1] = (this.sinX * this.sinZ >> 15) + ((this.cosX * this.cosY >> 15) * this.cosZ >> 15);

    this.scratchMatrix[1][2] = (this.cosX * this.sinY >> 15);
    this.scratchMatrix[1][3] = 0;
    this.scratchMatrix[2][0] = (this.cosX * this.cosZ >> 15) + ((this.sinX * this.cosY >> 15) * this.sinZ >> 15);

    this.scratchMatrix[2][1] = (-(this.cosX * this.sinZ >> 15) + ((this.sinX * this.cosY >> 15) * this.cosZ >> 15));

    this.scratchMatrix[2][2] = (this.sinX * this.sinY >> 15);
    this.scratchMatrix[2][3] = 0;
    this.scratchMatrix[3][0] = 0;
    this.scratchMatrix[3][1] = 0;
    this.scratchMatrix[3][2] = 0;
    this.scratchMatrix[3][3] = 32768;
    multiplyMatrix(this.matrixStack[this.stackTop], this.scratchMatrix, this.matrixStack[this.stackTop]);
    // Angles reset to 0, so each rotation is folded into the matrix only once; later turns must be
    // queued again with the addAngle methods.
    this.angleZ = (this.angleX = this.angleY = 0);
  }

  public void render(short[][] vertices, short[][] faces, int[] colors, Graphics g)
  {
    // Both flags are static, so this choice applies to every Renderer3D.
    if (orthographic)
    {
      if (areaShading)
        renderOrthoShaded(vertices, faces, colors, g);
      else
        renderOrthoFlat(vertices, faces, colors, g);
    }
    else if (areaShading)
      renderPerspShaded(vertices, faces, colors, g);
    else
      renderPerspFlat(vertices, faces, colors, g);
  }

  // Faces end at a row starting with 32767; back-facing ones are skipped by their signed area
  public void renderOrthoShaded(short[][] vertices, short[][] faces, int[] colors, Graphics g)
  {
    int faceNum = 0;
    transformShorts(this.matrixStack[this.stackTop], vertices, this.projected);
    int i = 0;

    while (faces[i][0] != 32767)
    {
      short x1 = this.projected[faces[i][0]][0];
      short x2 = this.projected[faces[i][1]][0];
      short x3 = this.projected[faces[i][2]][0];
      short y1 = this.projected[faces[i][0]][1];
      short y2 = this.projected[faces[i][1]][1];
      short y3 = this.projected[faces[i][2]][1];

      // Computed from the transformed x and y, before projection; a value of zero or less draws
      // the face and a positive value skips it.
      this.shade = ((x3 - x1) * (y3 - y2) - (x3 - x2) * (y3 - y1));

      if (this.shade <= 0)
      {
        this.shade = (-this.shade);
        this.shade >>= this.shadeShift;
        if (this.shade > 104)
        {
          this.shade = 104;
        }
        // Copies the 0..104 level into the low three bytes. Example: a value of -300 with
        // shadeShift 2 gives 75, so 0x4B4B4B is added to colors[i]; each channel of colors[i]
        // needs that much headroom or the sum spills into the next byte.
        this.shade += (this.shade << 8) + (this.shade << 16);

        this.projPoint = projectOrtho(this.projected[faces[i][0]][0], this.projected[faces[i][0]][1], this.projected[faces[i][0]][2]);

        this.triangleVerts[(i * 3)][0] = this.projPoint[0];
        this.triangleVerts[(i * 3)][1] = this.projPoint[1];
        this.projPoint = projectOrtho(this.projected[faces[i][1]][0], this.projected[faces[i][1]][1], this.projected[faces[i][1]][2]);
        
        this.triangleVerts[(i * 3)][2] = this.projPoint[0];
        this.triangleVerts[(i * 3)][3] = this.projPoint[1];
        this.projPoint = projectOrtho(this.projected[faces[i][2]][0], this.projected[faces[i][2]][1], this.projected[faces[i][2]][2]);

        this.triangleVerts[(i * 3)][4] = this.projPoint[0];
        this.triangleVerts[(i * 3)][5] = this.projPoint[1];
        g.setColor(colors[i] + this.shade);

        

        g.fillTriangle(this.triangleVerts[(i * 3)][0], this.triangleVerts[(i * 3)][1], this.triangleVerts[(i * 3)][2], this.triangleVerts[(i * 3)][3], this.triangleVerts[(i * 3)][4], this.triangleVerts[(i * 3)][5]);
      }

      i++;
    }
  }

  /**
   * Flat mode: every face is drawn in its plain colors[i], with no culling.
   */
  public void renderOrthoFlat(short[][] vertices, short[][] faces, int[] colors, Graphics g)
  {
    int faceNum = 0;
    transformShorts(this.matrixStack[this.stackTop], vertices, this.projected);
    int i = 0;

    while (faces[i][0] != 32767)
    {
      short x1 = this.projected[faces[i][0]][0];
      short x2 = this.projected[faces[i][1]][0];
      short x3 = this.projected[faces[i][2]][0];
      short y1 = this.projected[faces[i][0]][1];
      short y2 = this.projected[faces[i][1]][1];
      short y3 = this.projected[faces[i][2]][1];

      this.shade = 104;

      this.shade = (-this.shade);
      this.shade >>= this.shadeShift;
      if (this.shade > 104)
      {
        this.shade = 104;
      }
      this.shade += (this.shade << 8) + (this.shade << 16);
      this.projPoint = projectOrtho(this.projected[faces[i][0]][0], this.projected[faces[i][0]][1], this.projected[faces[i][0]][2]);

      this.triangleVerts[(i * 3)][0] = this.projPoint[0];
      this.triangleVerts[(i * 3)][1] = this.projPoint[1];
      this.projPoint = projectOrtho(this.projected[faces[i][1]][0], this.projected[faces[i][1]][1], this.projected[faces[i][1]][2]);
      
      this.triangleVerts[(i * 3)][2] = this.projPoint[0];
      this.triangleVerts[(i * 3)][3] = this.projPoint[1];
      this.projPoint = projectOrtho(this.projected[faces[i][2]][0], this.projected[faces[i][2]][1], this.projected[faces[i][2]][2]);

      this.triangleVerts[(i * 3)][4] = this.projPoint[0];
      this.triangleVerts[(i * 3)][5] = this.projPoint[1];
      g.setColor(colors[i]);

      

      g.fillTriangle(this.triangleVerts[(i * 3)][0], this.triangleVerts[(i * 3)][1], this.triangleVerts[(i * 3)][2], this.triangleVerts[(i * 3)][3], this.triangleVerts[(i * 3)][4], this.triangleVerts[(i * 3)][5]);

      i++;
    }
  }

  /**
   * Same culling and brightening as renderOrthoShaded, but corners go through projectPerspective;
   * the cull still uses the transformed x and y from before perspective.
   */
  public void renderPerspShaded(short[][] vertices, short[][] faces, int[] colors, Graphics g)
  {
    int faceNum = 0;
    transformShorts(this.matrixStack[this.stackTop], vertices, this.projected);
    int i = 0;

    while (faces[i][0] != 32767)
    {
      short x1 = this.projected[faces[i][0]][0];
      short x2 = this.projected[faces[i][1]][0];
      short x3 = this.projected[faces[i][2]][0];
      short y1 = this.projected[faces[i][0]][1];
      short y2 = this.projected[faces[i][1]][1];
      short y3 = this.projected[faces[i][2]][1];

      this.shade = ((x3 - x1) * (y3 - y2) - (x3 - x2) * (y3 - y1));

      if (this.shade <= 0)
      {
        this.shade = (-this.shade);
        this.shade >>= this.shadeShift;
        if (this.shade > 104)
        {
          this.shade = 104;
        }
        this.shade += (this.shade << 8) + (this.shade << 16);

        this.projPoint = projectPerspective(this.projected[faces[i][0]][0], this.projected[faces[i][0]][1], this.projected[faces[i][0]][2]);

        this.triangleVerts[(i * 3)][0] = this.projPoint[0];
        this.triangleVerts[(i * 3)][1] = this.projPoint[1];
        this.projPoint = projectPerspective(this.projected[faces[i][1]][0], this.projected[faces[i][1]][1], this.projected[faces[i][1]][2]);
        
        this.triangleVerts[(i * 3)][2] = this.projPoint[0];
        this.triangleVerts[(i * 3)][3] = this.projPoint[1];
        this.projPoint = projectPerspective(this.projected[faces[i][2]][0], this.projected[faces[i][2]][1], this.projected[faces[i][2]][2]);

        this.triangleVerts[(i * 3)][4] = this.projPoint[0];
        this.triangleVerts[(i * 3)][5] = this.projPoint[1];
        g.setColor(colors[i] + this.shade);

        

        g.fillTriangle(this.triangleVerts[(i * 3)][0], this.triangleVerts[(i * 3)][1], this.triangleVerts[(i * 3)][2], this.triangleVerts[(i * 3)][3], this.triangleVerts[(i * 3)][4], this.triangleVerts[(i * 3)][5]);
      }

      i++;
    }
  }

  /**
   * Perspective counterpart of renderOrthoFlat: no culling, plain colors[i].
   */
  public void renderPerspFlat(short[][] vertices, short[][] faces, int[] colors, Graphics g)
  {
    int faceNum = 0;
    transformShorts(this.matrixStack[this.stackTop], vertices, this.projected);
    int i = 0;

    while (faces[i][0] != 32767) {
      short x1 = this.projected[faces[i][0]][0];
      short x2 = this.projected[faces[i][1]][0];
      short x3 = this.projected[faces[i][2]][0];
      short y1 = this.projected[faces[i][0]][1];
      short y2 = this.projected[faces[i][1]][1];
      short y3 = this.projected[faces[i][2]][1];

      this.shade = 104;

      this.projPoint = projectPerspective(this.projected[faces[i][0]][0], this.projected[faces[i][0]][1], this.projected[faces[i][0]][2]);

      this.triangleVerts[(i * 3)][0] = this.projPoint[0];
      this.triangleVerts[(i * 3)][1] = this.projPoint[1];
      this.projPoint = projectPerspective(this.projected[faces[i][1]][0], this.projected[faces[i][1]][1], this.projected[faces[i][1]][2]);
      
      this.triangleVerts[(i * 3)][2] = this.projPoint[0];
      this.triangleVerts[(i * 3)][3] = this.projPoint[1];
      this.projPoint = projectPerspective(this.projected[faces[i][2]][0], this.projected[faces[i][2]][1], this.projected[faces[i][2]][2]);

      this.triangleVerts[(i * 3)][4] = this.projPoint[0];
      this.triangleVerts[(i * 3)][5] = this.projPoint[1];
      g.setColor(colors[i]);

      g.fillTriangle(this.triangleVerts[(i * 3)][0], this.triangleVerts[(i * 3)][1], this.triangleVerts[(i * 3)][2], this.triangleVerts[(i * 3)][3], this.triangleVerts[(i * 3)][4], this.triangleVerts[(i * 3)][5]);

      i++;
    }
  }

  // Series expansions in 8.24 fixed point fill one quadrant, which is mirrored into the other three
  public static void initTables()
  {
    for (tableIndex = 0; tableIndex < 256; tableIndex++)
    {
      // sinTable is filled from cosFixed and cosTable from sinFixed, so sinTable[0] = 16777215 >>
      // 9 = 32767 and cosTable[0] = 0.
      sinTable[tableIndex] = (short)cosFixed(phase);
      cosTable[tableIndex] = (short)sinFixed(phase);
      // Mirrors the first quarter: entry 511-i negates sin and keeps cos, 512+i negates both, and
      // 1023-i keeps sin and negates cos.
      sinTable[(511 - tableIndex)] = (short)(-sinTable[tableIndex]);
      cosTable[(511 - tableIndex)] = cosTable[tableIndex];
      sinTable[(512 + tableIndex)] = (short)(-sinTable[tableIndex]);
      cosTable[(512 + tableIndex)] = (short)(-cosTable[tableIndex]);
      sinTable[(1023 - tableIndex)] = sinTable[tableIndex];
      cosTable[(1023 - tableIndex)] = (short)(-cosTable[tableIndex]);

      phase += phaseStep;
    }
  }

  /**
   * Series with 24 fractional bits: starts from input and alternately subtracts and adds x^3/3!,
   * x^5/5! and so on for termCount (5) terms, up to x^11/11!, then shifts right 9 to reach the
   * table scale.
   */
  public static int sinFixed(long input)
  {
    term = 3L;
    sign = -1L;
    accum = input;
    for (loopIndex = 0; loopIndex < termCount; loopIndex++)
    {
      accum += sign * (fixedPow(input, term) / factorial(term));
      term += 2L;
      sign *= -1L;
    }
    return (int)(accum >> 9);
  }

  /**
   * Same series for cosine, starting from 16777215, just under 1.0 in 24-bit fractions, with the
   * x^2/2! term first.
   */
  public static int cosFixed(long input)
  {
    term = 2L;
    sign = -1L;
    accum = 16777215L;
    for (loopIndex = 0; loopIndex < termCount; loopIndex++)
    {
      accum += sign * (fixedPow(input, term) / factorial(term));
      term += 2L;
      sign *= -1L;
    }
    return (int)(accum >> 9);
  }

  /**
   * Plain integer n!, with factorial(0) = 1; the largest used here is 11! = 39916800.
   */
  public static long factorial(long n)
  {
    runValue = n;
    runProduct = 1L;
    for (iterIndex = 0; iterIndex < n; iterIndex++)
    {
      runProduct *= runValue;
      runValue -= 1L;
    }
    return runProduct;
  }

  /**
   * Multiplies base by itself exp-1 times, shifting right 24 after each product to stay in 24-bit
   * fractions; an exp of 1 or less returns base. It shares runProduct and iterIndex with
   * factorial, which works because Java finishes fixedPow before it evaluates factorial in the
   * division.
   */
  public static long fixedPow(long base, long exp)
  {
    runProduct = base;
    if (exp > 1L)
    {
      for (iterIndex = 1; iterIndex < exp; iterIndex++)
      {
        runProduct *= base;
        runProduct >>= 24;
      }
    }
    return runProduct;
  }
}
