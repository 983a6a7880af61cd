<#ftl attributes={"content_type": "text/xml; charset=UTF-8"}>
<#-- The answer to an agent's poll (wtm AgentPollAction). -->
<#assign a = actionBean>
<?xml version="1.0" encoding="UTF-8"?>
<poll>
  <status>${a.status!}</status>
  <assigned>${(a.assigned!false)?c}</assigned>
  <cancel>${(a.cancel?c)!}</cancel>
  <pendingCount>${a.pendingCount?c}</pendingCount>
<#if a.script??>
  <script id="${a.script.id?c}" plan="${a.script.plan.name?xml}" file="${(a.script.testPlanScript.scriptFile.name?xml)!}" master="${a.script.isMaster?c}" masterHost="${(a.script.masterHost?xml)!}"/>
</#if>
  <variables>
<#list a.variables![] as v>
    <variable name="${(v.name!)?xml}" value="${(v.value!)?xml}"/>
</#list>
  </variables>
  <scriptContents>${a.scriptContents!}</scriptContents>
  <templates>${(a.templates!)?xml}</templates>
</poll>
