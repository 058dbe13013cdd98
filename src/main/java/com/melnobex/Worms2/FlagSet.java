/*
 * Packs flags numbered from 1 into the long bits, flag n at bit n-1; clearFlags resets them all.
 */
package com.melnobex.Worms2;

public class FlagSet
{
  long bits;
  private final byte capacity = 64;
  private Object[] slots = new Object[capacity];

  public void setFlag(byte flagId) {
    if (flagId < capacity)
      this.bits |= 1L << flagId - 1;
  }

  public void clearFlags()
  {
    this.bits = 0L;
  }

  public FlagSet()
  {
  }
}
