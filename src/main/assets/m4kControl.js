// Runs after each page; on the config page (address with page=config) it shows the config as
// JSON text with a save button that replaces the config and shows the start page again.
(function () {
  if (location.href.indexOf('page=config') < 0 || !window.m4k) return;
  if (document.getElementById('m4kConfig')) return;
  m4k.data().then(function (config) {
    document.body.innerHTML =
      '<h1>Configuration</h1>' +
      '<textarea id="m4kConfig" style="width:100%;height:70vh;font-family:monospace;"></textarea>' +
      '<div id="m4kConfigError" style="color:red;"></div>' +
      '<button id="m4kConfigSave" style="font-size:1.5rem;">Enregistrer</button>';
    var text = document.getElementById('m4kConfig');
    var error = document.getElementById('m4kConfigError');
    text.value = JSON.stringify(config, null, 2);
    document.getElementById('m4kConfigSave').onclick = function () {
      var values;
      try {
        values = JSON.parse(text.value);
      } catch (e) {
        error.textContent = 'JSON invalide : ' + e.message;
        return;
      }
      m4k.replace({ values: values })
        .then(function () { return m4k.save(); })
        .then(function () { return m4k.reload(); })
        .catch(function (e) { error.textContent = 'Erreur : ' + e.message; });
    };
  });
})();
