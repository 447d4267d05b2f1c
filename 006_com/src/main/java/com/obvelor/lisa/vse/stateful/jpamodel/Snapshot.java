/*
 * Stores one point-in-time copy of a Traffic image as the image's XML export, along with its
 * creator, creation time and comments. The public constructor checks its input, fills defaults,
 * writes the export to a temporary file through LegacySIManager, reads it back into the xml field
 * (which also sets size), and adds the snapshot to the image's snapshot collection. Equality and
 * hashing go by the generated id once one exists, and by object identity before that.
 */
package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.LegacySIManager;
import com.obvelor.util.GUID;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.annotations.Cache;

/**
 * Represents a snapshot of a particular {@link Traffic} object, stored as the XML
 * export of its service image.
 */
@Entity
@Table(name = "SVSE_SNAPSHOTS")
@Cache(size=0, expiry=1)
public class Snapshot implements Serializable
{
  private Long id;
  private Traffic traffic;
  private String xml;     // large string..keep in its own column
  /**
   * Set only through setXml, as the String.length() character count of the xml.
   */
  private int size;       // length of the xml
  private String creator;
  private Date dateCreated;
  private String comments;
  
  private static final long serialVersionUID = -3722481845564074318L;
  private static final Log log = LogFactory.getLog(Snapshot.class.getName());

  @Id
  @GeneratedValue(strategy=GenerationType.AUTO)
  @Column(name = "SNAPSHOT_ID")
  public Long getId()
  {
    return id;
  }
  
  protected Snapshot() { }

  /**
   * Exports the service image of the passed {@link Traffic} object into XML held by the Snapshot
   * and registers the snapshot with the image.
   * @throws IOException
   */
  public Snapshot(Traffic image, String creator, String comments) throws IOException
  {
    super();
    // The image must be non-null and must already have an id.
    if (image == null)
      throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Snapshot.str.0", new String[0]));
    if (image.getId() == null)
      throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Snapshot.str.1", new String[0]));
    if (creator == null)
      creator = System.getProperty("user.name", "<unknown>");
    if (comments == null)
      comments = "";
    setTraffic(image);
    setCreator(creator);
    setComments(comments);
    setDateCreated(new Date());
    // The export reads getTraffic(), so setTraffic must come before this call.
    generateXML();
    
    // The snapshot joins the image's collection only after the XML export has succeeded; an
    // IOException leaves the image untouched.
    image.getSnapshots().add(this);
  }
  protected void setId(Long id)
  {
    this.id = id;
  }

  @ManyToOne
  @JoinColumn(name="TRAFFIC_ID")
  public Traffic getTraffic()
  {
    return traffic;
  }

  protected void setTraffic(Traffic image)
  {
    this.traffic = image;
  }

  @Lob
  @Basic(fetch=FetchType.LAZY)
  @Column(name="SNAPSHOT_XML", length=Integer.MAX_VALUE)
  protected String getXml()
  {
    return xml;
  }
  /**
   * A null xml leaves size unchanged.
   */
  void setXml(String xml)
  {
    this.xml = xml;
    if (xml != null)
      setSize(xml.length());
  }

  
  @Column(name = "SIZE_IN_BYTES")
  public int getSize()
  {
    return size;
  }

  private void setSize(int size)
  {
    this.size = size;
  }

  public String getCreator()
  {
    return creator;
  }

  public void setCreator(String creator)
  {
    this.creator = creator;
  }

  @Temporal(TemporalType.TIMESTAMP)
  public Date getDateCreated()
  {
    return dateCreated;
  }

  public void setDateCreated(Date dateCreated)
  {
    this.dateCreated = dateCreated;
  }

  public String getComments()
  {
    return comments;
  }

  public void setComments(String comments)
  {
    this.comments = comments;
  }

  /**
   * Used by the constructor to export the service image to a temp file and keep its XML.
   * 
   * @throws IOException
   */
  private void generateXML() throws IOException
  {
    // A random GUID in the name keeps concurrent exports from sharing one temporary file.
    String tmpFileName = "" + Environment.getTempDir().getCanonicalPath() + "/export" + GUID.newGUID() + ".xml"; 
    LegacySIManager.exportServiceImage(getTraffic().getServiceInfo(), tmpFileName, false);
    File file = new File(tmpFileName);
    // With a null encoding, commons-io reads the file using the platform default charset;
    // xmlToFile writes the same way.
    String xml = FileUtils.readFileToString(file, (String)null);
    setXml(xml);
    // A failed delete is only logged and does not stop the snapshot from being created.
    if (! file.delete())
      log.warn("Could not delete tmp file "+file.getCanonicalPath());
  }

  public void xmlToFile(File file) throws IOException
  {
    FileUtils.writeStringToFile(file, getXml(), (String)null);
  }
 
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof Snapshot)
    {
      Snapshot other = (Snapshot) obj;
      // Two unsaved snapshots are equal only if they are the same object. An unsaved and a saved
      // one are never equal, and two saved ones compare by id.
      if (getId() == null && other.getId() == null)
        return super.equals(obj);
      else if (getId() == null || other.getId() == null)
        return false;
      else
        return getId().equals(other.getId());
    }
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    // The hash switches from the identity hash to the id's hash once an id is assigned, which
    // matches equals.
    return (getId() == null) ? super.hashCode() : getId().hashCode(); 
  }

  @Override
  public String toString()
  {
    // The resource string gets the identity hash, id, creator, creation date and comments, in that
    // order.
    return ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Snapshot.str.3",
        new Object[]{Integer.valueOf(System.identityHashCode(this)), id, creator, dateCreated, comments});
  }

}
