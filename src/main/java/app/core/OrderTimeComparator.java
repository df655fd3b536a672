/*
 * Sorts City objects by createTime, oldest first when ascending is true and newest first
 * otherwise.
 */
package app.core;

import java.util.Comparator;

class OrderTimeComparator
  implements Comparator<City>
{
  private boolean ascending;
  
  public OrderTimeComparator(boolean ascending)
  {
    this.ascending = ascending;
  }
  
  public int compare(City first, City second)
  {
    if (this.ascending) {
      return first.createTime.compareTo(second.createTime);
    }
    return second.createTime.compareTo(first.createTime);
  }
}
