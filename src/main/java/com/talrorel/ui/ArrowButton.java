package com.talrorel.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * A icon-bearing button composed of an arrow shape.
 * 
 */
public class ArrowButton extends JPanel 
{
  /**
   * The direction of the arrow: 0 for up, 1 for down.
   */
  private int direction = 0;
  
  /**
   * The button's outer dimensions.
   */
  private Rectangle2D bounds = new Rectangle2D.Float();
  
  /**
   * Construct a new button with the given direction of arrow.
   * 
   * @param newDirection 0 for up, 1 for down
   */
  public ArrowButton(int newDirection)
  {
    super();
    direction = newDirection;
    // A fixed 13 by 8 size keeps the arrow polygons, drawn in those coordinates, inside the
    // button.
    setPreferredSize(new Dimension(13, 8));
    setMinimumSize(getPreferredSize());
    setMaximumSize(getPreferredSize());
  }
  
  /**
   * A "public" method to paint the component using the
   * Swing rendering engine.
   * 
   * @param g The graphics context to use.
   */
  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    
    Graphics2D g2d = (Graphics2D) g;
    Dimension d = getSize();
    Insets i = this.getInsets();
    
    // The bounds are computed but the shape is drawn from the fixed polygon, translated by the
    // insets.
    bounds.setRect
    ( 
        i.left
      , i.top
      , d.getWidth() - i.left - i.right
      , d.getHeight() - i.top - i.bottom
    );
    
    // Translating by the insets keeps the arrow clear of the lowered bevel border set while
    // pressed.
    g2d.translate(i.left, i.top);

    if (isEnabled())
    {
      g2d.setColor(Color.black);
    }
    else
    {
      g2d.setColor(Color.gray);
    }

    g2d.fill(shapeFor(direction));
  }
  
  /**
   * Assembles the appropriate shape for the direction of arrow.
   * 
   * @param d The direction in which the arrow should face.
   * @return The shape.
   */
  private Shape shapeFor(int d)
  {
    // Any direction other than 0 or 1 gives an up arrow.
    switch (d)
    {
    case 0          : return upArrowShape();
    case 1          : return downArrowShape();
    default         : return upArrowShape();
    }
  }
  
  /**
   * Creates an up-facing arrow.
   * 
   * @return The up-directed arrow shape.
   */
  private Shape upArrowShape()
  {
    Polygon shape = new Polygon();
    
    shape.addPoint( 7,  2);
    shape.addPoint( 2,  7);
    shape.addPoint(12,  7);
    
    return shape;
  }
  
  /**
   * Creates a downward arrow.
   * 
   * @return The down-directed arrow shape.
   */
  private Shape downArrowShape()
  {
    Polygon shape = new Polygon();
    
    shape.addPoint( 2,  2);
    shape.addPoint( 5,  6);
    shape.addPoint(10,  2);
    
    // The down arrow is shifted one pixel right and down from its defined points.
    shape.translate(1, 1);
    
    return shape;
  }

}
