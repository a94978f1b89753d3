/*
 * Keeps an implant library that is read as one serialized ArrayList<ImplantLib> from the file the
 * DatabaseController names, and indexes it two ways: entries per "manufacturer|productLine" key,
 * and product line names per manufacturer. Every edit copies the current rows, changes the copy
 * and hands it to save(), which writes the whole list and then calls resetData() to read the file
 * back, rebuild both indexes and notify listeners. resetData() has to run before the first edit:
 * until then m_Rows is empty, and an edit would write a file holding only that change. The class
 * also holds the current and default implant and converts the plain implant's mm size to voxels
 * through the pixel size.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import belsatec.tools.DatabaseController;

import ralradex.tools.RxLogWriter;

import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.ImplantLib;

/**
 * The implant library: entries by manufacturer and product line, kept in the file the database
 * controller names. Every change is written at once and reloaded, and listeners get a
 * ModelChangeEvent IMPLANT_LIBRARY_CHANGED. Besides the library it holds the implant chosen for
 * adding (used once), the default implant, and the size of a plainly drawn implant (voxels).
 */
public class ImplantLibrary
{
    /** Size of a plain implant before one is drawn, mm */
    private static final double DEFAULT_LENGTH_MM = 10.0;
    /**
     * Diameter of a plain implant before one is drawn, mm; getDiameter() divides it by
     * m_PixelSize.
     */
    private static final double DEFAULT_DIAMETER_MM = 4.0;
    /**
     * Returned by getImplantColor() when neither a current nor a default implant is set.
     */
    private static final Color DEFAULT_COLOR = Color.YELLOW;

    private final DatabaseController m_DatabaseController;
    private final EventListenerList m_Listeners = new EventListenerList();
    /**
     * The rows as last read by resetData(); edits never change this list in place, so a failed
     * write leaves it as it was.
     */
    private ArrayList<ImplantLib> m_Rows = new ArrayList<ImplantLib>();
    /** true when the library file existed but could not be read */
    private boolean m_ReadFailed;
    /**
     * Built anew in each resetData() rather than cleared, so a map handed out earlier keeps its
     * old contents.
     */
    private Hashtable<String, Vector<CImplantLib>> m_Implants = new Hashtable<String, Vector<CImplantLib>>();
    /**
     * Each product line is listed once per manufacturer, in the order its first row appears in the
     * file.
     */
    private Hashtable<String, Vector<String>> m_ProdLinesByManufacturer = new Hashtable<String, Vector<String>>();

    private CImplantLib m_CurrentImplant;
    private CImplantLib m_DefaultImplant;
    /**
     * mm per voxel, the divisor of every mm-to-voxel conversion here; at 1.0, mm and voxels are
     * equal.
     */
    private double m_PixelSize = 1.0;
    /** voxels; 0 until set */
    private double m_Length;
    private double m_Diameter;

    public ImplantLibrary(DatabaseController dbController)
    {
        // Nothing is loaded here; the library stays empty until resetData() runs.
        m_DatabaseController = dbController;
    }

    public void addModelChangeListener(ModelChangeListener l)
    {
        m_Listeners.add(ModelChangeListener.class, l);
    }

    /** Entries by "manufacturer|productLine". */
    public Hashtable<String, Vector<CImplantLib>> getImplants()
    {
        // This is the live map; a caller that holds it goes on seeing the old library after a
        // change and must fetch it again.
        return m_Implants;
    }

    public Hashtable<String, Vector<String>> getProdLinesByManufacturer()
    {
        return m_ProdLinesByManufacturer;
    }

    /** Reads the library again and tells the listeners. */
    @SuppressWarnings("unchecked")
    public void resetData()
    {
        // Cleared first, so a missing or unreadable file gives an empty library rather than the
        // previous rows.
        m_Rows = new ArrayList<ImplantLib>();
        m_ReadFailed = false;
        File file = m_DatabaseController.getImplantLibraryFile();
        // A missing file is an empty library, not a failure: m_ReadFailed stays false, so the
        // first save creates the file.
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                m_Rows = (ArrayList<ImplantLib>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // This blocks save(), so an edit can't overwrite the unreadable file with the few
                // rows held in memory.
                m_ReadFailed = true;
                RxLogWriter.writeLogMsg("ImplantLibrary: cannot read " + file, e);
            }
        }
        Hashtable<String, Vector<CImplantLib>> implants = new Hashtable<String, Vector<CImplantLib>>();
        Hashtable<String, Vector<String>> lines = new Hashtable<String, Vector<String>>();
        for (ImplantLib row : m_Rows) {
            String key = row.getManufacturer() + "|" + row.getProductLine();
            // The first row of a new key also records its product line under the manufacturer, so
            // a line with many rows is listed once.
            if (!implants.containsKey(key)) {
                implants.put(key, new Vector<CImplantLib>());
                if (!lines.containsKey(row.getManufacturer())) {
                    lines.put(row.getManufacturer(), new Vector<String>());
                }
                lines.get(row.getManufacturer()).add(row.getProductLine());
            }
            // Each entry wraps a new ImplantLib built from the row rather than the stored row
            // itself.
            implants.get(key).add(new CImplantLib(new ImplantLib(row)));
        }
        // Both indexes are swapped in only after both are fully built.
        m_Implants = implants;
        m_ProdLinesByManufacturer = lines;
        // Listeners hear on every reload, including after a failed read and after each save.
        ModelChangeEvent event = new ModelChangeEvent(this, ModelChangeEvent.IMPLANT_LIBRARY_CHANGED);
        for (ModelChangeListener l : m_Listeners.getListeners(ModelChangeListener.class)) {
            l.modelChangePerformed(event);
        }
    }

    /** Adds the entry under a new library id. */
    public void addImplant(CImplantLib implant) throws Exception
    {
        // The new id is the largest existing id plus one: ids 1, 4 and 2 give 5, and an empty
        // library gives 1.
        int id = 0;
        for (ImplantLib row : m_Rows) {
            id = Math.max(id, row.getImplantLibID());
        }
        // The caller's implant gets its id before the write, so it keeps that id even when save()
        // throws.
        implant.setLibId(id + 1);
        // The change is made on a copy, so m_Rows is unchanged if the write fails.
        ArrayList<ImplantLib> rows = new ArrayList<ImplantLib>(m_Rows);
        rows.add(new ImplantLib(implant.getImplantLib()));
        save(rows);
    }

    /** Replaces the entry of the same library id. */
    public void updateImplant(CImplantLib implant) throws Exception
    {
        ArrayList<ImplantLib> rows = new ArrayList<ImplantLib>();
        for (ImplantLib row : m_Rows) {
            // Every row with a matching id is replaced; when none matches, the file is rewritten
            // unchanged.
            rows.add(row.getImplantLibID() == implant.getLibId() ? new ImplantLib(implant.getImplantLib()) : row);
        }
        save(rows);
    }

    public void deleteImplant(CImplantLib implant) throws Exception
    {
        ArrayList<ImplantLib> rows = new ArrayList<ImplantLib>(m_Rows);
        rows.removeIf(row -> row.getImplantLibID() == implant.getLibId());
        save(rows);
    }

    /** Deletes a product line of the manufacturer, or all its lines when productLine is null. */
    public void deleteImplants(String manufacturer, String productLine) throws Exception
    {
        ArrayList<ImplantLib> rows = new ArrayList<ImplantLib>(m_Rows);
        // manufacturer must not be null, since equals() is called on it; a null productLine
        // matches every line of that manufacturer.
        rows.removeIf(row -> manufacturer.equals(row.getManufacturer())
                && (productLine == null || productLine.equals(row.getProductLine())));
        save(rows);
    }

    private void save(ArrayList<ImplantLib> rows) throws IOException
    {
        if (m_ReadFailed) {
            throw new IOException("ImplantLibrary: library file was not read, not writing "
                    + m_DatabaseController.getImplantLibraryFile());
        }
        // The file is truncated and the whole list written on every edit.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(m_DatabaseController.getImplantLibraryFile()))) {
            out.writeObject(rows);
        }
        // Reads the file back, so m_Rows and both indexes match what was written and listeners are
        // told.
        resetData();
    }

    // ---- the implant to add and the default -------------------------------------------------

    public CImplantLib getCurrentImplant() { return m_CurrentImplant; }
    /**
     * The current implant takes precedence over the default in getImplantColor() and
     * getImplantShape().
     */
    public void setCurrentImplant(CImplantLib implant) { m_CurrentImplant = implant; }
    public boolean currentIsSet() { return m_CurrentImplant != null; }
    public void setDefaultImplant(CImplantLib implant) { m_DefaultImplant = implant; }
    public boolean defaultIsSet() { return m_DefaultImplant != null; }
    public CImplantLib getDefautlImplant() { return m_DefaultImplant; }

    public void setPixelSize(double mm)
    {
        // Affects the fallback sizes of getLength() and getDiameter() and every later
        // getImplantShape().
        m_PixelSize = mm;
    }

    /** The drawn size of a plain implant, voxels. */
    public void setDimensions(double width, double height)
    {
        // Width is taken as the diameter and height as the length; a value of 0 or less falls back
        // to the mm default.
        m_Diameter = width;
        m_Length = height;
    }

    /** Length of a plain implant, voxels. */
    public double getLength()
    {
        // Example: with no drawn length and a pixel size of 0.25 mm, this gives 10 / 0.25 = 40
        // voxels.
        return m_Length > 0 ? m_Length : DEFAULT_LENGTH_MM / m_PixelSize;
    }

    /** Diameter of a plain implant, voxels. */
    public double getDiameter()
    {
        // Example: at 0.25 mm per voxel the fallback is 4 / 0.25 = 16 voxels.
        return m_Diameter > 0 ? m_Diameter : DEFAULT_DIAMETER_MM / m_PixelSize;
    }

    public Color getDefaultImplantColor()
    {
        return DEFAULT_COLOR;
    }

    /** The colour of the implant the next add places. */
    public Color getImplantColor()
    {
        CImplantLib next = currentIsSet() ? m_CurrentImplant : m_DefaultImplant;
        return next != null ? next.getColor() : DEFAULT_COLOR;
    }

    /**
     * The outline of the implant the next add places, at the given view scale (screen pixels per
     * voxel): normalized, as seen along its axis (a circle of its diameter), else a rectangle of
     * its diameter by its length.
     */
    public RectangularShape getImplantShape(boolean normalize, double scale)
    {
        CImplantLib next = currentIsSet() ? m_CurrentImplant : m_DefaultImplant;
        // Library sizes in mm become voxels by division and then screen pixels by scale: a 4 mm
        // diameter at 0.2 mm per voxel and scale 2 gives 40 pixels; without an implant, the plain
        // sizes are already voxels.
        double d = (next != null ? next.getDisplayDiameter() / m_PixelSize : getDiameter()) * scale;
        double l = (next != null ? next.getLength() / m_PixelSize : getLength()) * scale;
        // Both shapes start at the origin; the circle is d by d, the rectangle d wide and l tall.
        return normalize ? new Ellipse2D.Double(0, 0, d, d) : new Rectangle2D.Double(0, 0, d, l);
    }
}
