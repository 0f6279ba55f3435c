/*
 * Adapts a GoalData list to a Swing table: each row is one goal, shown as a green or red status
 * icon, its model's name and its goal text, plus an editable check box column when selection is
 * enabled. The check box is the last column only in the selection case, so every check box test
 * compares against columnNames.length-1. Checked flags are stored on the Goal objects themselves.
 * getCheckedGoals later collects them, and removeGoal deletes a goal from the data and then
 * refreshes the whole table.
 */
package elteto.gui;

import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class GoalTableModel extends AbstractTableModel {
	GoalData data;
	String[] columnNames;
	 
	boolean enableSelection=false;
	
    public GoalTableModel(GoalData data, boolean enableSelection) {
    	this.data=data;
    	this.enableSelection=enableSelection;
    	
    	if(enableSelection){
    		columnNames =new String[] {
            "Status", "Name", "Goal", "Select" };
    	}
    	else{
    		columnNames = new String[] {
            "Status", "Name", "Goal" };
    	}
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	// With selection on there are four columns, so only column 3 is editable; with it off no
    	// column is editable.
    	if(enableSelection && columnIndex==columnNames.length-1)
    		return true;
        return false;
     }
    
    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {    
    	if (columnIndex == 0)
    		return ImageIcon.class;
    	if(enableSelection && columnIndex==columnNames.length-1)
    		return Boolean.class;
    	return super.getColumnClass(columnIndex);
    }
    
	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Goal goal=data.getGoal(rowIndex);
		Object object = null;
		switch (columnIndex) {
	      case 0:
	          if (goal.getStatus())
	            object = new ImageIcon (getClass ().getResource ("/circle_green16.png"));
	          else
		          object = new ImageIcon (getClass ().getResource ("/circle_red16.png"));

	          break;
	      case 1:
	          object = goal.getModel().getName();
	          break;
	      case 2:
	          object = goal.getGoal();
	          break;
	      default:
	    	  if(enableSelection && columnIndex==columnNames.length-1){
	    		  object = goal.isChecked();
	    	  }
	      }
		// Any null fails here instead of reaching the renderer, including an unknown column index
		// when selection is off and a null model name or goal text.
		if(object==null)
			throw new RuntimeException("Null value at: columnIndex="+columnIndex+" RowIndex="+rowIndex);
		return object;
	}
	
	@Override
    public void setValueAt(Object value, int row, int col) {
       data.getGoal(row).setChecked((Boolean)value);
    }
	
	public List<Goal> getCheckedGoals(){
		List<Goal> checkedGoals=new LinkedList<Goal>();
		for(Goal goal:data.getGoals()){
			if(goal.isChecked())
				checkedGoals.add(goal);
		}
		return checkedGoals;
	}
	 
	public void removeGoal(Goal goal){
		data.removeGoal(goal);
		fireTableDataChanged();
	}


}
