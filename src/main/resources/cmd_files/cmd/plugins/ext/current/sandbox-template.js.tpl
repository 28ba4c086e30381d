(function(Ext, cssPrefix) {
{data}
})(this.{jsPrefix} || (this.{jsPrefix} = {}), '{cssPrefix}');
