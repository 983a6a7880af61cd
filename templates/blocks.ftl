<#-- Blocks page (wtm BlocksAction): block templates, active blocks, and the form that saves a template. -->
<html>
<head><title>Blocks</title></head>
<body>
<#include "nav.ftl">
<h1>Blocks</h1>
<table border="1"><thead><tr><th>Id</th><th>Name</th><th>Scope</th><th>Length (min)</th><th>Unblock URL</th><th></th></tr></thead>
<tbody id="templates"></tbody></table>
<h2>Active blocks</h2>
<ul id="active"></ul>

<h2>Save a block</h2>
<form action="/wtm/blocks" method="post" onsubmit="send(this);return false">
  <input type="hidden" name="save" value="">
  <input type="hidden" name="block.id" value="-1">
  Name: <input name="block.name"><br>
  Scope: <select name="block.blockScope"><option>ALL</option><option>SPECIFIC</option></select><br>
  Plans (for SPECIFIC): <select name="block.testPlans" multiple><#list actionBean.plans as p><option value="${p.id?c}">${p.name?html}</option></#list></select><br>
  Length (minutes): <input name="block.length"><br>
  Unblock URL: <input name="block.unblockUrl"><br>
  <input type="submit" value="Save">
</form>
<script>
function call(query) {
  return fetch('/wtm/blocks?' + query).then(function(r) { return r.text(); });
}
function send(form) {
  fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form))})
    .then(function(r) { return r.text(); }).then(function(t) { alert(t); location.reload(); });
}
function act(query) {
  call(query).then(function() { location.reload(); });
}
call('json').then(function(js) {
  eval(js).forEach(function(t) {
    document.getElementById('templates').innerHTML += '<tr><td>' + t.id + '</td><td>' + t.name + '</td><td>' + (t.blockScope ? t.blockScope.name : '')
      + '</td><td>' + (t.length == null ? '' : t.length) + '</td><td>' + (t.unblockUrl || '') + '</td><td>'
      + '<a href="#" onclick="act(\'activate=&block.id=' + t.id + '\');return false">activate</a> '
      + '<a href="#" onclick="act(\'delete=&block.id=' + t.id + '\');return false">delete</a></td></tr>';
  });
});
fetch('/bbq/getScripts?since=0').then(function(r) { return r.json(); }).then(function(status) {
  status.blocks.forEach(function(b) {
    if (b.status == 'ACTIVE')
      document.getElementById('active').innerHTML += '<li>' + b.id + ' ' + b.template.name + ' since ' + new Date(b.createDateTime)
        + ' <a href="#" onclick="act(\'remove=&activeBlock.id=' + b.id + '\');return false">remove</a></li>';
  });
});
</script>
</body>
</html>
