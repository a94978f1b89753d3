/*
 * Minimal IRxApplication. Proxy, session and device getters return null, mode and rendering flags
 * return false, actions do nothing or return false, and every license check passes. The only real
 * state is the listener list and the Class-keyed service registry. Subclasses also get helpers
 * that build a user and a patient from empty objects.
 */
package belsatec.imodule;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JFrame;

import garrerex.DentalUnit;
import garrerex.IntraCamComm;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import romexis_lib_dicom.iserver.IDicomProxy;
import romexis_lib_dicom.types.CWorklistEntry;

import romexis_lib_dr.iserver.IDentalRecordProxy;

import romexis_lib_imaging.iserver.IImagingProxy;

import romexis_lib_resource.iserver.IResourceProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Address;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.Person;
import romexis_lib_resource.typesg.PersonAttrib;
import romexis_lib_resource.typesg.User;

import romexis_lib_scheduler.iserver.ISchedulerProxy;

public class RxApplicationAdapter implements IRxApplication
{

    /**
     * Created on the first addAppListener call, so it stays null until then and subclasses must
     * check for null. Adding the same listener twice stores it twice, and nothing in this class
     * notifies the listeners.
     */
    protected LinkedList<IRxAppListener> m_listeners;
    /**
     * Registering a second provider for the same Class replaces the first, and lookups of an
     * unregistered class return null. Hashtable throws NullPointerException for a null key or
     * provider.
     */
    final Hashtable m_ServiceProviders = new Hashtable();

    /**
     * adds a listener to the list of listeners that can be notified
     */
    @Override
    public void addAppListener(IRxAppListener listener)
    {
        if (m_listeners == null) {
            m_listeners = new LinkedList<IRxAppListener>();
        }
        m_listeners.add(listener);
    }

    /**
     * Failure is reported as false here and in setActivePatient and setWorklistEntry; the getters
     * below return null, so code that uses this class directly must handle a missing user, patient
     * or proxy.
     */
    @Override
    public boolean closePatient()
    {
        return false;
    }

    @Override
    public Device getClientWorkstation()
    {
        return null;
    }

    @Override
    public CPatient getCurrentPatient()
    {
        return null;
    }

    @Override
    public CUser getCurrentUser()
    {
        return null;
    }

    @Override
    public IBaseProxy getBaseProxy()
    {
        return null;
    }

    @Override
    public IDentalRecordProxy getDentalRecordProxy()
    {
        return null;
    }

    @Override
    public IDicomProxy getDicomProxy()
    {
        return null;
    }

    @Override
    public IImagingProxy getImagingProxy()
    {
        return null;
    }

    @Override
    public IResourceProxy getResourceProxy()
    {
        return null;
    }

    @Override
    public ISchedulerProxy getSchedulerProxy()
    {
        return null;
    }

    @Override
    public IntraCamComm getIntraCamComm()
    {
        return null;
    }

    @Override
    public CLocalSettings getLocalSettings()
    {
        return null;
    }

    @Override
    public JFrame getMainFrame()
    {
        return null;
    }

    @Override
    public DentalUnit getGarreRexUnit()
    {
        return null;
    }

    public void registerService(Class cls, Object provider)
    {
        m_ServiceProviders.put(cls, provider);
    }

    public Object getServiceProvider(Class cls)
    {
        return m_ServiceProviders.get(cls);
    }

    @Override
    public LinkedList<CUser> getUserList(boolean getFromServer)
    {
        return null;
    }

    @Override
    public boolean isInClinicCareMode()
    {
        return false;
    }

    @Override
    public boolean isInPmBridgeMode()
    {
        return false;
    }

    @Override
    public boolean isInSmallXMode()
    {
        return false;
    }

    @Override
    public boolean isInSmallYMode()
    {
        return false;
    }

    @Override
    public boolean isModuleOrFeatureLicensed(int featureCode)
    {
        // every module or feature counts as licensed here
        return true;
    }

    @Override
    public boolean isNewRenderingEnabled()
    {
        return false;
    }

    @Override
    public boolean isRenderingEnabled()
    {
        return false;
    }

    @Override
    public void loginDone(CUser cuser)
    {
    }

    @Override
    public void selectClinicCareModule(String strCmd, boolean force)
    {
    }

    @Override
    public void selectModule(IRxModule module, boolean force)
    {
    }

    @Override
    public boolean setActivePatient(CPatient cpatient)
    {
        return false;
    }

    @Override
    public boolean setWorklistEntry(CWorklistEntry worklistEntry)
    {
        return false;
    }

    /**
     * The user is built from a new Person with empty attribute and address lists, a new User, an
     * empty list and the single permission value 1.
     */
    protected CUser createDummyUser()
    {
        CUser cuser;
        CPerson cperson;
        Person personTmp;

        personTmp = new Person();
        cperson = new CPerson(personTmp, new LinkedList<PersonAttrib>(), new LinkedList<Address>());

        User user = new User();
        int[] permissions = {1};

        cuser = new CUser(cperson, user, new LinkedList<>(), permissions);

        return cuser;

    }

    /**
     * Both names are set explicitly, and the attribute and address lists are empty.
     */
    protected CPatient createDummyPatient()
    {
        CPatient cpatient = null;

        Person per = new Person();
        per.setFirstName("");
        per.setLastName("");
        CPerson cperson = new CPerson(per, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
        cpatient = new CPatient(cperson);

        return cpatient;
    }
}
