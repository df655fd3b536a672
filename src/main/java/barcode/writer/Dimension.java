/*
 * An immutable width-by-height pair with value equality and "WxH" text.
 */
package barcode.writer;

public final class Dimension
{
  private int height;
  private int width;
  
  public Dimension(int width, int height)
  {
    this.width = width;
    this.height = height;
  }
  
  public int getHeight()
  {
    return this.height;
  }
  
  public int getWidth()
  {
    return this.width;
  }
  
  public boolean equals(Object other)
  {
    if ((other instanceof Dimension))
    {
      Dimension dimension = (Dimension)other;
      if ((this.width == dimension.width) && (this.height == dimension.height)) {
        return true;
      }
    }
    return false;
  }
  
  public int hashCode()
  {
    // Example: 3x4 gives 3*32713 + 4 = 98143. Equal dimensions always hash the same, which matches
    // equals.
    return this.width * 32713 + this.height;
  }
  
  public String toString()
  {
    return this.width + "x" + this.height;
  }
}
