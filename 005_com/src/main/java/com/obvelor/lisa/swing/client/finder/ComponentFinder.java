package com.obvelor.lisa.swing.client.finder;

import com.obvelor.lisa.swing.client.WindowMonitor;
import com.obvelor.lisa.swing.common.exceptions.ComponentNotFoundException;
import com.obvelor.lisa.swing.common.exceptions.FindComponentException;
import com.obvelor.lisa.swing.common.exceptions.MultipleComponentsFoundException;
import com.obvelor.lisa.swing.common.finder.FullSearchMatcherListFactory;
import com.obvelor.lisa.swing.common.finder.Matcher;
import com.obvelor.lisa.swing.common.finder.MatcherListFactory;
import com.obvelor.lisa.swing.common.finder.QuickSearchMatcherListFactory;
import com.obvelor.lisa.swing.common.id.ComponentId;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Finds instances of ComponentId on an application's GUI. */
public class ComponentFinder
{
  /** Handle to our logger. */
  private static final Log logger = 
    LogFactory.getLog("com.obvelor.lisa.swing.client.finder.ComponentFinder");

  /** Number of milliseconds to wait when looking for components. */
  private static final long SLEEP_TIME_MILLIS = 250;

  /** Platform dependent line separator. */
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /** Singleton instance of this class. */ 
  private static ComponentFinder singleton;
    
  /**
   * Returns a singleton instance of this class.
   *
   * @return Singleton instance of this class.
   */
  public static ComponentFinder getInstance()
  {
    if (singleton == null)
    {
      singleton = new ComponentFinder();
    }
        
    return singleton;
  }    

  /**
   * Waits for a component to appear on the screen until waitTimeMillis 
   * expires. If waitTimeMillis is 0 then only a single search is made.
   * 
   * @param componentId Component Id of the component to look for.
   * @param waitTimeMillis Duration in millisecond to wait.
   * @return Component matching the Component Id passed in.
   */
  public Component waitForComponent(ComponentId componentId, long waitTimeMillis)
  {
    long startTime = System.currentTimeMillis();
        
    Component component = null;
    FindComponentException lastException = null;

    do
    {
      // Elapsed time is checked before each attempt. With waitTimeMillis 0 the check passes (0 > 0
      // is false) and the loop condition ends after one attempt. Every attempt first sleeps 250
      // ms, so a wait of 1000 gives about four attempts plus search time.
      long currentTime = System.currentTimeMillis();

      // See if time to give up on looking for component.
      if ((currentTime - startTime) > waitTimeMillis)
        break;

      try
      {
        Thread.sleep(SLEEP_TIME_MILLIS);
      } catch (InterruptedException ignore) {}

      try
      {
        component = findComponentImpl(componentId);
      } catch (FindComponentException fce)
        {
          logger.debug("An exception occurred trying to find the component.", fce);
          // Only the latest failure is kept; it is what the caller receives once time runs out.
          lastException = fce;
        }            
          
    } while (component == null && waitTimeMillis > 0);

    if (component == null)
    {
      logger.debug(
        "waitForComponent(): couldn't find component, componentId=" + 
        componentId + ", waitTimeMillis=" + waitTimeMillis);
      throw lastException;
    }
    else
      logger.debug(
        "waitForComponent(): found component, " + 
        "componentId=" + componentId.toDebugString() + ", component=" + component);
        
    return component;
  }    
    
  /**
   * Searches all open Windows for a Component matching the Component Id passed in.
   * 
   * @param componentId Component Id of the component to look for.
   * @return Component matching the Component Id passed in.
   */
  public Component findComponent(ComponentId componentId)
  {
    Component component = findComponentImpl(componentId);

    if (component == null)
      logger.debug(
        "findComponent(): couldn't find component, componentId=" + 
        componentId);
    else
      logger.debug(
        "findComponent(): found component, " + 
        "componentId=" + componentId.toDebugString() + ", " + 
        "component=" + component);

    return component;
  }    

  /**
   * Finds components using the greedy search algorithm. For each
   * ComponentId from the root down to componentId, a single matching
   * component is searched for among the descendants of the component
   * found for the previous ComponentId.
   * 
   * @param componentId Component Id of the component to look for.
   * @return Component matching the Component Id passed in.
   */
  public Component findComponentGreedySearch(ComponentId componentId)
  { 
    if (componentId == null)
      throw new NullPointerException("componentId is null");

    // Get the id of the components from the root component to the 
    // component we are looking for.
    ComponentId[] pathToRoot = componentId.getPathToRoot();            
    // Arrays.asList is backed by pathToRoot, so the reverse changes that array too. The path runs
    // from the component up to the root, so after reversing it starts at the root.
    List rootToComponentPath = Arrays.asList(pathToRoot);
    Collections.reverse(rootToComponentPath);

    // Current component that we have found in the GUI component tree.
    Component foundComponent = null;
        
    Iterator iter = rootToComponentPath.iterator();
    while (iter.hasNext())
    {
      // Get the id of the component we are currently looking for in the GUI.
      ComponentId currentComponentId = (ComponentId)iter.next();
            
      // Get a list of available components found so far.
      List availableComponentsList;
      // If no components have been found so far, then just get all of the
      // components in the open Windows.
      if (foundComponent == null 
      ||  false == foundComponent instanceof Container)
      {
        // Also used when the previous match is not a Container. It has no children, so the search
        // restarts over every monitored window.
        availableComponentsList = getAllComponents();
      }
      // If we have found a component so far and it is a container, then 
      // get all of the components contained within it. Then we will search
      // these components for a component that matches the current ComponentId.
      else
      {
        Container container = (Container)foundComponent;
        availableComponentsList = new ArrayList();
        // The list includes the container itself as its first element, then all descendants and
        // owned windows.
        getAllComponentsImpl(container, availableComponentsList);
      }

      // Match the current component that we are looking for against the
      // GUI components that have been found so far, using the full search
      // matchers followed by the quick search matchers.
      MatcherListFactory factory = new FullSearchMatcherListFactory();
      // Full-search matchers come first, then quick-search ones. The first matcher giving exactly
      // one component decides this level.
      List matcherList = factory.createMatcherList(currentComponentId);

      factory = new QuickSearchMatcherListFactory();
      matcherList.addAll(factory.createMatcherList(currentComponentId));

      // Try to find a component matching the current component. If this line
      // doesn't throw an exception, then we have found the current component.
      // This component found is then tested against the next component in 
      // rootToComponentPath. If we were unable to find a single match for the
      // component, then a ComponentNotFoundException or MultipleComponentsFound
      // Exception is thrown. Note that if we are not able to find the current
      // component, then any components below this component will never match
      // the search.
      foundComponent = findComponentImplGreedySearchImpl(
                         componentId, matcherList, availableComponentsList);
    }
    
    // Return the component found at the end of the while loop.
    return foundComponent;
  }

  /**
   * Finds a components using a greedy search. This method iterates
   * over the matcherList and uses each matcher to search the 
   * availableComponentsList. Each component in the availableComponentsList
   * is checked against the matcher.
   *
   * @param componentId ComponentId of the component being searched for.
   * @param matcherList List of Matcher objects that will be used to
   * find the component with the specified ComponentId.
   * @param availableComponentsList List of components in the
   * GUI tree that will be tested to see if matches any of componentId.
   * @return Component found in GUI and that matches the componentId passed in.
   */
  private Component findComponentImplGreedySearchImpl(
    ComponentId componentId, List matcherList, List availableComponentsList)
  {
    List resultsList = new ArrayList();

    // Walk through each of the matchers trying to find a component
    // that matches componentId.
    Iterator iter = matcherList.iterator();
    while (iter.hasNext())
    {
      Matcher matcher = (Matcher)iter.next();
            
      // The result of trying the current matcher.
      FindComponentResult result = 
        findComponentImpl(matcher, availableComponentsList);
            
      // Keep track of this result.
      resultsList.add(result);

      // If we have found a component, then that's it!
      Component[] foundComponents = result.getFoundComponents();
      // Zero or several matches fall through to the next matcher. Results are kept only for the
      // error message.
      if (foundComponents.length == 1)
      {
        // Return the only component matching the Matcher.
        return foundComponents[0];
      }
    }

    // Build a string to represent the components found by each 
    // matcher in matcherList.
    StringBuffer buf = new StringBuffer();
    boolean multipleComponentsFound = false;
    for (int i = 0; i < resultsList.size(); i++)      
    {
      FindComponentResult result = (FindComponentResult)resultsList.get(i);
      // A non-empty result here always has more than one component, since an exact single match
      // returned above.
      if (result.getFoundComponents().length > 0)
        multipleComponentsFound = true;

      buf.append(result);

      if ((i+1) < resultsList.size())
        buf.append(",");
    }

    // Since we only asked for one component, then if we got here, either
    // there were no components found or more than one component was found.
    if (multipleComponentsFound)
      throw new MultipleComponentsFoundException(
                  buf.toString(), componentId);
    else
      throw new ComponentNotFoundException(
                  buf.toString(), componentId);
  }
  
  /**
   * Finds components matching the matcher passed in by searching 
   * availableComponentsList. 
   *
   * @param matcher Matcher to test components against.
   * @param availableComponentsList Components to test.
   * @return The result of the test.
   */
  private FindComponentResult findComponentImpl(Matcher matcher, List availableComponentsList)
  {
    List foundComponentsList = new ArrayList();
    findComponentsImpl(
      matcher, availableComponentsList, foundComponentsList);
        
    return new FindComponentResult(matcher, foundComponentsList);
  }

  /**
   * Returns all components of the monitored windows.
   *
   * @return All components found by using a full recursive search on all
   * windows opened on the client JVM.
   */
  private List getAllComponents()
  {
    ArrayList allComponentsList = new ArrayList();
        
    Window[] windows = 
      WindowMonitor.getInstance().getWindows();

    for (int i = 0; i < windows.length; i++)
    {
      getAllComponentsImpl(windows[i], allComponentsList);
    }
        
    return allComponentsList;
  }
    
  /**
   * This will recursively search container and add each Component
   * contained within it to the allComponentsList. If a Component
   * is also a container, then all of the components contained within 
   * that container will also be added to allComponentsList. If a Component
   * is just a regular component, then it is added to the allComponentsList,
   * but not searched through. Windows owned by a Window are searched too.
   *
   * @param container Container to search through.
   * @param allComponentsList List that all components and containers
   * found are added to.
   */
  private void getAllComponentsImpl(Container container, List allComponentsList)
  {
    // Preorder walk: the container comes before its children, and owned windows come after the
    // children.
    allComponentsList.add(container);
        
    for (int i = 0; i < container.getComponentCount(); i++)
    {
      Component component = container.getComponent(i);

      if (component instanceof Container)
        getAllComponentsImpl((Container)component, allComponentsList);
      else
        allComponentsList.add(component);              
    }

    if (container instanceof Window)
    {
      Window window = (Window)container;
            
      // Owned windows aren't children in the component tree, so they are followed explicitly.
      Window[] ownedWindows = window.getOwnedWindows();
      for (int j = 0; j < ownedWindows.length; j++)
        getAllComponentsImpl(ownedWindows[j], allComponentsList);
    }
  }    
    
  /**
   * Finds the components in availableComponents that match the matcher passed in.
   * 
   * @param matcher Matcher used to find matching components.
   * @param availableComponents List of available components to narrow.
   * @param foundComponents List that components matching matcher are added to.
   */
  private void findComponentsImpl(
    Matcher matcher, List availableComponents, List foundComponents)
  {
    Iterator iter = availableComponents.iterator();
    while (iter.hasNext())
    {
      Component component = (Component)iter.next();

      if (matcher.matches(component))
        foundComponents.add(component);
    }
  }    

  /**
   * Attempts to find the Component specified by componentId. First does a
   * greedy search of all open windows. If this fails, it then 
   * tries a back tracking search.
   *
   * @param componentId ComponentId to search for.
   * @return Component matching componentId.
   */
  private Component findComponentImpl(ComponentId componentId)
  {
    Component component = null;
        
    try
    {
      // First attempt to find component using a fast and greedy search
      // algorithm. If the component hierarchy changes while we are 
      // searching, this method may find multiple components or no 
      // components.
      component = findComponentGreedySearch(componentId);
    } catch (FindComponentException fce)
      {
        logger.debug("Couldn't find component using greedy search.", fce);
                
        // Reached only when the greedy search throws. Exceptions from this search go to the
        // caller.
        component = findComponentBacktrackingSearch(componentId);
      }
        
    return component;
  }    

  /**
   * Finds a component using a back tracking search. Starting at the root
   * component id and traveling down the path to the component id passed
   * in, every component matching a level is tried before giving up.
   *
   * @param componentId Component Id of the component to look for.
   * @return Component matching the Component Id passed in.
   */
  public Component findComponentBacktrackingSearch(ComponentId componentId)
  {
    if (componentId == null)
      throw new NullPointerException("componentId is null");

    // Get the ids of the components from the root component to the
    // component we are looking for.
    List rootToComponentPathList = Arrays.asList(componentId.getPathToRoot());
    Collections.reverse(rootToComponentPathList);
    ComponentId[] rootToComponentPath = new ComponentId[rootToComponentPathList.size()];
    rootToComponentPath = (ComponentId[])rootToComponentPathList.toArray(rootToComponentPath);

    // Only full-search matchers are used here, unlike the greedy search.
    MatcherListFactory factory = new FullSearchMatcherListFactory();

    // The search starts at the open top level windows.
    Window[] windows = WindowMonitor.getInstance().getWindows();
    // The first path entry is matched against the root windows themselves, not their descendants.
    List availableComponents = Arrays.asList(windows);

    List findResultsList = new ArrayList();
    Component foundComponent = findComponentBacktrackingSearchImpl(
      rootToComponentPath, 0, availableComponents, factory, findResultsList);

    if (foundComponent == null)
    {
      // Results are only kept when more than one component matched.
      if (findResultsList.size() > 0)
      {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < findResultsList.size(); i++)
        {
          FindComponentResult findResult = (FindComponentResult)findResultsList.get(i);
          buf.append(findResult);

          if ((i+1) < findResultsList.size())
            buf.append(",");
        }

        throw new MultipleComponentsFoundException(buf.toString(), componentId);
      }
      else
        throw new ComponentNotFoundException(componentId);
    }

    return foundComponent;
  }
    
  /**
   * Recursively searches for the component at the end of
   * rootToComponentPath. The ComponentId at pathIndex is matched against
   * availableComponents; the children and owned windows of the matching
   * components are then searched for the next ComponentId. If that
   * search fails, the next matcher is tried.
   *
   * @param rootToComponentPath Array of ComponentId's from the root 
   * to the component being searched for.
   * @param pathIndex Index in rootToComponentPath to start the search.
   * @param availableComponents Components to be searched.
   * @param factory Factory that creates the matchers for each ComponentId.
   * @param resultsList List that results with more than one match
   * at the last level are added to.
   * @return Component found matching the path, or null if none was found.
   */
  private Component findComponentBacktrackingSearchImpl(
    ComponentId[] rootToComponentPath, int pathIndex, List availableComponents, 
    MatcherListFactory factory, List resultsList)
  {
    // pathIndex must be inside the array, so an empty path throws here.
    ComponentId componentId = rootToComponentPath[pathIndex];

    List matcherSearchList = factory.createMatcherList(componentId);
        
    // Temporary list of child components that were found in a previous
    // search that will be compared with the current.
    List lastChildComponentsList = null;

    Iterator matcherSearchListIter = matcherSearchList.iterator();
    while (matcherSearchListIter.hasNext())
    {
      Matcher matcher = (Matcher)matcherSearchListIter.next();

      List foundComponents = new ArrayList();
      findComponentsImpl(
        matcher, availableComponents, foundComponents);

      // If we are at the end of the search.
      if (pathIndex == (rootToComponentPath.length - 1))
      {
        // If a unique match was made, then return it.
        if (foundComponents.size() == 1)
        {
          return (Component)foundComponents.get(0);
        }
        // More than one match was made. Save the results for the user,
        // but keep searching.
        else if (foundComponents.size() > 1)
        {
          FindComponentResult findResult = 
            new FindComponentResult(matcher, foundComponents);

          // Keep at most 10 results for the error message.
          if (resultsList.size() < 10)
            resultsList.add(findResult);
        }
      }
      else
      {
        // Now continue the recursion.
        if (foundComponents.size() > 0)
        {
          // Only direct children and owned windows are collected, so each path step must be one
          // level below the previous one.
          List childComponentsList = new ArrayList();

          // Collect the children and owned windows of the components
          // matching this ComponentId.
          Iterator foundComponentsIter = foundComponents.iterator();
          while (foundComponentsIter.hasNext())
          {
            Component foundComponent = (Component)foundComponentsIter.next();
            
            if (foundComponent instanceof Container)
            {
              Container container = (Container)foundComponent;
              
              for (int i = 0; i < container.getComponentCount(); i++)
                childComponentsList.add(container.getComponent(i));
            }

            if (foundComponent instanceof Window)
            {
              Window window = (Window)foundComponent;

              Window[] ownedWindows = window.getOwnedWindows();
              for (int i = 0; i < ownedWindows.length; i++)
                childComponentsList.add(ownedWindows[i]);
            }
          }        
      
          // Only continue searching if we haven't been here before
          if (lastChildComponentsList != null 
          &&  lastChildComponentsList.size() == 1
          &&  lastChildComponentsList.containsAll(childComponentsList))
          {        
            // The previous matcher led to a single child that also covers this set, so recursing
            // again would repeat that search. The remaining matchers at this level are still
            // tried.
            continue;
          }

          // Save this match just in case we are processing a list of 
          // children components and we need to process these again.
          lastChildComponentsList = childComponentsList;

          // Search the next level of the path among the children.
          Component foundComponent = findComponentBacktrackingSearchImpl(
             rootToComponentPath, pathIndex+1, childComponentsList, 
             factory, resultsList);
                            
          // If success, then pass it up the chain.
          if (foundComponent != null)
            return foundComponent;
        }
      }
    }
        
    return null;
  }
    
  /**
   * Returns a text dump of all the components and their descendants
   * found in all of the open windows.
   *
   * @return Text dump of all the components and their descendants 
   * found in all of the open windows.
   */
  public String dumpComponentHierarchy()
  {
    StringBuffer buf = new StringBuffer();
        
    Window[] windows = WindowMonitor.getInstance().getWindows();

    for (int i = 0; i < windows.length; i++)
    {
      dumpComponents(windows[i], buf, 0);
    }

    return buf.toString();
  }    
    
  /**
   * Recursively dumps the components described by container to buf.
   *
   * @param container Component to search through and dump.
   * @param buf Output buffer.
   * @param indentLevel Used to indent each container and component.
   */
  private void dumpComponents(Container container, StringBuffer buf, int indentLevel)
  {
    // One line per container or component, indented with one tab per level, e.g. a child of a root
    // window gets one tab.
    appendIndent(indentLevel, buf).append("container=").append(container).
      append(", isShowing=").append(container.isShowing()).append(LINE_SEPARATOR);

    for (int i = 0; i < container.getComponentCount(); i++)
    {
      Component component = container.getComponent(i);
            
      if (component instanceof Container)
      {
        Container childContainer = (Container)component;
        dumpComponents(childContainer, buf, indentLevel+1);
      }
      else
      {
        appendIndent(indentLevel+1, buf).append("component=").append(component).
          append(", isShowing=").append(component.isShowing()).append(LINE_SEPARATOR);
      }
    }

    if (container instanceof Window)
    {
      Window window = (Window)container;
            
      Window[] ownedWindows = window.getOwnedWindows();
      for (int j = 0; j < ownedWindows.length; j++)
        dumpComponents(ownedWindows[j], buf, indentLevel+1);
    }
  }

  /**
   * Appends indentLevel tabs to buf.
   *
   * @param indentLevel Used to indent each container and component.
   * @param buf Output buffer.
   * @return buf.
   */
  private StringBuffer appendIndent(int indentLevel, StringBuffer buf)
  {
    for (int i = 0; i < indentLevel; i++)
      buf.append("\t");
        
    return buf;
  }    
    
  /**
   * The results of finding a component from a ComponentId.
   */
  private static class FindComponentResult
  { 
    /** Matcher that was used to test availableComponents. */
    private Matcher matcher;
    
    /**
     * List of all Components matching matcher. Never null.
     */
    private List foundComponentsList = new ArrayList();

    /**
     * Creates a FindComponentResult.
     */
    public FindComponentResult(Matcher matcher, List foundComponentsList)
    {
      this.matcher = matcher;

      // A null list becomes an empty one, so getFoundComponents and toString never see null.
      setFoundComponentsList(foundComponentsList);
    }        

    /**
     * Gets the matcher used during this search.
     *
     * @return Matcher used during this search.
     */
    public Matcher getMatcher()
    {
      return matcher;
    }
    
    /**
     * Sets the matcher used to find foundComponents.
     *
     * @param matcher Matcher used during this search.
     */
    public void setMatcher(Matcher matcher)
    {
      this.matcher = matcher;
    }
    
    /**
     * Gets the foundComponentsList.
     *
     * @return Components that matched matcher.
     */
    public List getFoundComponentsList()
    {
      return foundComponentsList;
    }

    /**
     * Sets foundComponentsList. A null list is replaced by an empty one.
     *
     * @param foundComponentsList Components that matched matcher.
     */
    public void setFoundComponentsList(List foundComponentsList)
    {
      this.foundComponentsList = foundComponentsList;
      if (this.foundComponentsList == null)
        this.foundComponentsList = new ArrayList();
    }

    /**
     * Gets foundComponentsList as an array.
     *
     * @return Components that matched matcher.
     */
    public Component[] getFoundComponents()
    {
      Component[] foundComponents = new Component[foundComponentsList.size()];

      return (Component[])foundComponentsList.toArray(foundComponents);
    }
    
    /**
     * Gets the string representation of this object.
     *
     * @return String representation of this object.
     */
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
            
      buf.append("Matcher=").append(matcher).append(",");

      buf.append("Components found=[");

      if (foundComponentsList.size() == 0)
      {
        buf.append("None");
      }
      else
      {
        for (int i = 0; i < foundComponentsList.size(); i++)
        {
          Component component = (Component)foundComponentsList.get(i);

          buf.append(component.toString());
          if ((i+1) < foundComponentsList.size())
            buf.append(",");
        }
      }
            
      buf.append("]");
      
      return buf.toString();
    }
  } // FindComponentResult
}
