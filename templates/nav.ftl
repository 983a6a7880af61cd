<#-- The links to every page, included at the top of each page. -->
<p><a href="/bbq/listScripts">Runs</a> | <a href="/bbq/listPlans">Plans</a> | <a href="/bbq/schedule">Schedules</a> | <a href="/wtm/blocks">Blocks</a> | <a href="/wtm/settings">Settings</a> | <a href="/bbq/key">Licence</a></p>
