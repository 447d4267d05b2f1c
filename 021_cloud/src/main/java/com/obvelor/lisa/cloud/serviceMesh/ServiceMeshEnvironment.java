/*
 * Represents one Agility environment in a project. The constructor fetches the Environment through
 * the manager from its link and creates a ServiceMeshTemplate for each template link on it, keyed
 * by name. start and kill send a POST or DELETE through the manager's endpoint, and refresh
 * repeats the fetch. buildDCMLab turns the environment into a LabImpl; members come from each
 * template's instances or, when a template has none, from one placeholder member for that
 * template.
 */
package com.obvelor.lisa.cloud.serviceMesh;

import com.obvelor.lisa.cloud.ModuleCloud;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabImpl;
import com.obvelor.lisa.coordinator.LabMemberImpl;
import com.obvelor.lisa.coordinator.LabUtils;
import com.servicemesh.agility.api.v1_0.Environment;
import com.servicemesh.agility.api.v1_0.Link;
import com.servicemesh.agility.api.v1_0.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ServiceMeshEnvironment
{
    private Environment _smEnv;
    private ServiceMeshProject _project;
    private Link _smLink;
    /**
     * Keyed by template name, so templates sharing a name leave only the last one; cleared and
     * refilled on every build, so refresh drops templates no longer linked.
     */
    private HashMap<String, ServiceMeshTemplate> _templates = new HashMap<String, ServiceMeshTemplate>();
    List<Link> templateLinks;
    ServiceMeshLabManager _manager;
    /**
     * Null until setTemplateName is called; buildDCMLab copies it onto the lab and onto every
     * member.
     */
    String _labTemplate = null;

    public ServiceMeshEnvironment(ServiceMeshLabManager manager, ServiceMeshProject project, Link environmentLink)
    {
        _manager = manager;
        _project = project;
        _smLink = environmentLink;
        buildEnvironment(_smLink);
    }

    /**
     * Reads the stored _smLink rather than its parameter; refresh passes that same link.
     */
    private void buildEnvironment(Link smLink)
    {
        _smEnv = _manager.getObjectFromLink(_smLink, Environment.class);
        templateLinks = _manager.getTemplateLinksFromTopologyOrEnvironment(_smEnv);
        _templates.clear();
        for (Link template : templateLinks)
        {
            ServiceMeshTemplate t = new ServiceMeshTemplate(_manager, template);
            _templates.put(t.getName(), t);
        }
    }

    /**
     * Returns the values of a shallow copy of the map, so a later refresh does not change a
     * collection already handed out, though the template objects themselves are shared.
     */
    public Collection<ServiceMeshTemplate> getTemplates()
    {
        HashMap<String, ServiceMeshTemplate> clone = (HashMap<String, ServiceMeshTemplate>) _templates.clone();
        return clone.values();
    }

    public Environment getEnvironment()
    {
        return _smEnv;
    }

    public String getName()
    {
        return _smEnv.getName();
    }

    public void setEnvironment(Environment _smEnv)
    {
        this._smEnv = _smEnv;
    }

    public Link getLink()
    {
        return _smLink;
    }

    public ServiceMeshProject getProject()
    {
        return _project;
    }

    public void setLink(Link _smLink)
    {
        this._smLink = _smLink;
    }

    /**
     * The Task the server returns is discarded, so no progress of the start is tracked here.
     */
    public void start()
    {
        String resourcePath = _smLink.getHref() + ServiceMeshEndpoint.START_COMMAND;
        _manager.getServer().invokePost(resourcePath, null, Task.class);
    }

    public void refresh()
    {
        buildEnvironment(getLink());
    }

    /**
     * DELETE on the environment's own href; the returned Task is discarded as well.
     */
    public void kill()
    {
        _manager.getServer().invokeDelete(_smLink.getHref(), Task.class);
    }

    /**
     * Joins a localized root and the parent project's name with LabImpl.NAMESPACE_DELIMITER.
     */
    private String buildParentName()
    {
        String root = ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEnvironment.str.0"); //$NON-NLS-1$
        return root + LabImpl.NAMESPACE_DELIMITER + getProjName();
    }

    public Lab buildDCMLab()
    {
        LabImpl theLab = new LabImpl();
        theLab.setProviderPrefix("AGL"); //$NON-NLS-1$
        theLab.setParent(buildParentName());
        theLab.setId(String.valueOf(this.getEnvironment().getId()));
        theLab.setName(this.getName());
        theLab.setDesc(this.getEnvironment().getDescription());
        theLab.setLabTemplate(this.getTemplateName());
        for (ServiceMeshTemplate t : getTemplates())
        {
            // A template reporting zero or fewer instances is refreshed once before its instances
            // are read.
            if (t.getTemplate().getNumInstances() <= 0)
            {
                t.refresh();
            }
            Collection<? extends LabMemberImpl> members = makeRolesFromInstances(t);
            if (members.size() > 0)
            {
                for (LabMemberImpl role : members)
                {
                    role.setLabTemplate(theLab.getLabTemplate());
                    theLab.addLabMember(role);
                }
            }
            else
            {
                // With no instances, one member named after the template stands in; its app id
                // comes from the first localized substring the name contains, checked in order,
                // and is 6 when none matches.
                LabMemberImpl role = new LabMemberImpl();
                role.setName(t.getName());

                if (t.getName().contains(
                    ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEnvironment.str.1"))) //$NON-NLS-1$
                {
                    role.setAppId(2);
                }
                else if (t.getName().contains(
                    ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEnvironment.str.2"))) //$NON-NLS-1$
                {
                    role.setAppId(1);
                }
                else if (t.getName().contains(
                    ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEnvironment.str.3"))) //$NON-NLS-1$
                {
                    role.setAppId(8);
                }
                else
                {
                    role.setAppId(6);
                }

                role.setLabTemplate(theLab.getLabTemplate());
                theLab.addLabMember(role);
            }
        }

        return theLab;
    }

    // The assumption is that these instances were all created
    // from the same template.
    private Collection<? extends LabMemberImpl> makeRolesFromInstances(ServiceMeshTemplate t)
    {
        // Member names combine the instance name with its public address via LabUtils, and that
        // public address also becomes the member's IP.
        ArrayList<LabMemberImpl> roles = new ArrayList<LabMemberImpl>();
        for (ServiceMeshInstance i : t.getInstances())
        {
            LabMemberImpl role = new LabMemberImpl();
            role.setName(LabUtils.makeLabMemberName(i.getInstance().getName(), i.getInstance().getPublicAddress()));
            role.setIp(i.getInstance().getPublicAddress());

            // These checks are independent, unlike the template branch, so a name matching several
            // substrings keeps the last match (the third wins). A name matching none keeps
            // whatever app id LabMemberImpl starts with.
            if (i.getInstance().getName().contains(
                ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEnvironment.str.1"))) //$NON-NLS-1$
            {
                role.setAppId(2);
            }
            if (i.getInstance().getName().contains(
                ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEnvironment.str.2"))) //$NON-NLS-1$
            {
                role.setAppId(1);
            }
            if (i.getInstance().getName().contains(
                ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshEnvironment.str.3"))) //$NON-NLS-1$
            {
                role.setAppId(8);
            }
            
            roles.add(role);
        }
        return roles;
    }

    /**
     * Matches by substring, so web finds a template named webserver, and an empty roleName matches
     * any template.
     */
    public boolean containsRoleName(String roleName)
    {
        for (ServiceMeshTemplate t : getTemplates())
        {
            if (t.getName().contains(roleName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Project id and name come from the fetched environment's parent, not from _project.
     */
    public int getProjId()
    {
        return _smEnv.getParent().getId();
    }

    public String getProjName()
    {
        return _smEnv.getParent().getName();
    }

    public int getId()
    {
        return _smEnv.getId();
    }

    public void setTemplateName(String templateName)
    {
        _labTemplate = templateName;
    }

    public String getTemplateName()
    {
        return _labTemplate;
    }
}
