/*
 * Turns an array or list of Tuples into a read-only Swing table model whose rows hold the tuples'
 * elements in order. It first checks that every tuple has exactly one element per column name.
 * Every column reports String as its class.
 */
package com.obvelor.lisa.mobile.ui.table;

import com.obvelor.lisa.mobile.utils.tuple.Tuple;

import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Factory that creates table models for {@link Tuple}-like objects.
 */
public class TupleTableModelFactory
{
  public static final TupleTableModelFactory INSTANCE = new TupleTableModelFactory();

  protected TupleTableModelFactory()
  {
  }

  public TableModel createTableModel(List<? extends Tuple> tuples, String[] columnNames)
  {
    // A null list fails here with NullPointerException, before the argument checks of the array
    // overload run.
    return createTableModel(tuples.toArray(new Tuple[0]), columnNames);
  }

  public TableModel createTableModel(Tuple[] tuples, String[] columnNames)
  {
    if (tuples == null)
    {
      throw new IllegalArgumentException("'tuples' cannot be null.");
    }
    if (columnNames == null)
    {
      throw new IllegalArgumentException("'columnNames' cannot be null.");
    }
    for (Tuple tuple : tuples)
    {
      // A null entry in the array fails here with NullPointerException rather than
      // IllegalArgumentException.
      if (tuple.size() != columnNames.length)
      {
        throw new IllegalArgumentException(
            "All 'tuples' must have the same number of elements as 'columnNames'.");
      }
    }

    // create data array
    Object[][] data = new Object[tuples.length][];
    for (int r = 0; r < tuples.length; r++)
    {
      Tuple tuple = tuples[r];
      data[r] = new Object[tuple.size()];
      for (int c = 0; c < tuple.size(); c++)
      {
        // Tuple elements are read starting at index 1, so column 0 holds element 1 and column 2
        // holds element 3.
        data[r][c] = tuple.get(c + 1);
      }
    }

    return new DefaultTableModel(data, columnNames)
    {
      private static final long serialVersionUID = 3346208931816562660L;

      @Override
      public Class getColumnClass(int columnIndex)
      {
        return String.class;
      }

      @Override
      public boolean isCellEditable(int row, int column)
      {
        return false;
      }
    };
  }
}
