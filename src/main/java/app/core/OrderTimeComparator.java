package app.core;

import java.util.Comparator;

/**
 * Orders by createTime, oldest first when ascending. Both createTime values must be non-null.
 */
class OrderTimeComparator
  implements Comparator<City>
{
  private boolean ascending;
  
  public OrderTimeComparator(boolean paramBoolean)
  {
    this.ascending = paramBoolean;
  }
  
  public int compare(City paramCity1, City paramCity2)
  {
    if (this.ascending) {
      return paramCity1.createTime.compareTo(paramCity2.createTime);
    }
    return paramCity2.createTime.compareTo(paramCity1.createTime);
  }
}
